/*
 * Builds a screen that shows the feeds saved on the device, filtered by a CategoryProvider built
 * from the intent's extras. handleIntent loads every stored feed, lists those the provider
 * accepts, and writes the categories into the message view. The message reads "no feeds" when
 * nothing was listed. The progress bars and nav buttons are hidden because the screen has no
 * paging.
 */
package com.dalnoro.android.common.activities;

import android.content.Intent;
import android.text.TextUtils;

import com.dalnoro.android.common.R;
import com.dalnoro.android.common.feeds.FeedStore;
import com.dalnoro.android.common.providers.CategoryProvider;
import com.dalnoro.android.common.providers.DataProvider;

/** Lists the feeds saved on the device that are of the categories under EXTRA_CATEGORIES. */
public class CategoriesActivity extends BaseFeedActivity {

    /**
     * Prefixed with the class name, so it does not clash with other extras.
     */
    public static final String EXTRA_CATEGORIES = CategoriesActivity.class.getName() + ".categories";

    @Override
    public int getLayoutId() {
        return R.layout.searchresults;
    }

    @Override
    public int[] getOptionalViewIds() {
        return new int[]{R.id.searchresults_progressbar_indeterminate, R.id.searchresults_progressbar_linear,
            R.id.searchresults_previous, R.id.searchresults_next};
    }

    @Override
    public DataProvider createDataProvider() {
        return new CategoryProvider(this, getIntent().getExtras());
    }

    @Override
    protected void handleIntent(Intent intent) {
        displayFeeds(new FeedStore().load(getDownloads(), 0, -1), false);
        // The category names are joined for display: news and sport give "news, sport".
        String categories = TextUtils.join(", ", intent.getStringArrayListExtra(EXTRA_CATEGORIES));
        setResultsMessage(getFeedController().getListView(), findViewById(R.id.searchresults_message),
            getProvider().getFeeds().getItems().isEmpty() ? getString(R.string.msg_nofeedsin_s, categories) : categories);
    }
}
