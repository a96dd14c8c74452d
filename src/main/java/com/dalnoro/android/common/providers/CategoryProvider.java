/*
 * Reads the category list once, from the bundle, and accepts a feed only when the feed's category
 * is in that list. The comparison uses equals, so letter case matters.
 */
package com.dalnoro.android.common.providers;

import android.content.Context;
import android.os.Bundle;

import com.dalnoro.android.common.activities.CategoriesActivity;
import com.jalvolin.pu.entities.Feed;

import java.util.List;

/** Keeps the feeds of the categories under CategoriesActivity.EXTRA_CATEGORIES. */
public class CategoryProvider extends DataProvider {

    private final List<String> categories;

    public CategoryProvider(Context context, Bundle bundle) {
        super(context, bundle);
        // When there is no bundle, or no list under that key, categories is null and every feed is
        // refused.
        categories = bundle == null ? null : bundle.getStringArrayList(CategoriesActivity.EXTRA_CATEGORIES);
    }

    @Override
    public boolean accept(Feed feed) {
        return categories != null && categories.contains(feed.getCategory());
    }
}
