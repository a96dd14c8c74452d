/*
 * Provides the base for screens that list feeds. onCreate sets the layout, hides the optional
 * views, and wraps the list view in a ViewDataProvider built around createDataProvider. It then
 * runs the subclass hooks and finally handleIntent. displayFeeds passes feeds through the
 * provider, which lists only those its data provider accepts, and resetListing empties that list.
 */
package com.dalnoro.android.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bc.android.core.results.ResultSink;
import com.bc.android.core.util.TextUtils;
import com.dalnoro.android.common.display.ViewDataProvider;
import com.dalnoro.android.common.feeds.FeedStore;
import com.dalnoro.android.common.providers.DataProvider;
import com.jalvolin.pu.entities.Feed;

import java.io.File;
import java.util.Collection;
import java.util.List;

/** A screen that lists feeds, kept to the feeds of its data provider. */
public abstract class BaseFeedActivity extends Activity {

    private ViewDataProvider provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the views hidden and the list wrapped below are
        // looked up in it.
        setContentView(getLayoutId());
        int[] optionalViewIds = getOptionalViewIds();
        if(optionalViewIds != null) {
            for(int id : optionalViewIds) {
                setViewVisibility(id, View.GONE);
            }
        }
        // Built before doCreate and handleIntent so that both can use getProvider.
        provider = new ViewDataProvider(this, findViewById(android.R.id.list), createDataProvider());
        doCreate(savedInstanceState);
        initListeners();
        // Last, so the intent is handled only once the views, provider and listeners are ready.
        handleIntent(getIntent());
    }

    protected void doCreate(Bundle savedInstanceState) { }

    protected void initListeners() { }

    protected abstract void handleIntent(Intent intent);

    public abstract int getLayoutId();

    /** Ids of the layout's views that this screen leaves hidden, or null */
    public abstract int[] getOptionalViewIds();

    /** The list position selected after a reset */
    public int getDefaultValue() {
        return 0;
    }

    public DataProvider createDataProvider() {
        // Built from the starting intent's extras, which may be null.
        return new DataProvider(this, getIntent().getExtras());
    }

    /** Returns the size of the collection passed in */
    protected int fillResults(Collection<Feed> feeds, ResultSink<Feed> sink,
        boolean showOthersInPopup, boolean addSelfOnly) {
        // The feeds go through the provider, which decides which of them are listed.
        provider.addFeeds(feeds, showOthersInPopup, addSelfOnly);
        // Returns the number of feeds passed in, not the number listed; a null collection counts
        // as 0.
        return TextUtils.sizeOf(feeds, 0);
    }

    public ViewDataProvider getProvider() {
        return provider;
    }

    /** The provider controls the list view too */
    public ViewDataProvider getFeedController() {
        return provider;
    }

    /** Lists the feeds that the provider keeps, after those listed when additional */
    public int displayFeeds(List<Feed> feeds, boolean additional) {
        if(!additional) {
            resetListing();
        }
        // addSelfOnly is true and the popup is off, so only feeds the data provider accepts are
        // listed and the rest are dropped. For example, 5 feeds with 3 accepted add 3 rows, and
        // the call returns 5.
        return fillResults(feeds, provider.getFeeds(), false, true);
    }

    public void resetListing() {
        // Clearing the adapter also empties its items list.
        provider.getFeeds().clear();
        provider.getListView().setSelection(getDefaultValue());
    }

    public File getDownloads() {
        return FeedStore.getDownloads(this);
    }

    public void setViewVisibility(int id, int visibility) {
        View view = findViewById(id);
        // Views missing from a layout are skipped, so a subclass may name ids its layout lacks.
        if(view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setButtonVisibility(Button button, int visibility) {
        if(button != null) {
            button.setVisibility(visibility);
        }
    }

    public void setProgressBar(ListView listView, int id, int value) {
        // Looks the bar up by id in the activity; nothing happens if the layout has none.
        ProgressBar bar = findViewById(id);
        if(bar != null) {
            bar.setProgress(value);
        }
    }

    public void setResultsMessage(ListView listView, TextView textView, String message) {
        if(textView != null) {
            textView.setText(message);
        }
    }
}
