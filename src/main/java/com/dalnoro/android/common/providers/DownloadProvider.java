/*
 * Loads every saved feed once, when it is constructed, and accepts a feed when a saved feed has
 * the same feedid. Feeds saved after construction are not seen.
 */
package com.dalnoro.android.common.providers;

import android.content.Context;
import android.os.Bundle;

import com.dalnoro.android.common.feeds.FeedStore;
import com.jalvolin.pu.entities.Feed;

import java.util.List;

/** Keeps the feeds saved on the device when it was made. */
public class DownloadProvider extends DataProvider {

    private final List<Feed> downloads;

    public DownloadProvider(Context context, Bundle bundle) {
        super(context, bundle);
        downloads = new FeedStore().load(FeedStore.getDownloads(context), 0, -1);
    }

    @Override
    public boolean accept(Feed feed) {
        return downloads.contains(feed);
    }
}
