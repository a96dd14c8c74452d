/*
 * Implements FeedIndex with a SearchIndex of feed ids stored in the app's files. index reads the
 * stored index or starts an empty one, adds each feed under the query's words and its title, and
 * writes it back. getFeed turns an id back into a feed from the ones FeedStore saved, reading them
 * once and caching them. openSearchIndex and release both clear that cache.
 */
package com.dalnoro.android.common.feeds;

import android.content.Context;

import com.bc.search.index.SearchIndex;
import com.jalvolin.pu.entities.Feed;

import java.io.File;
import java.util.Collection;
import java.util.List;

/** Keeps the index in the app's files; its feeds are those saved by FeedStore. */
public class DefaultFeedIndex implements FeedIndex {

    private final Context context;

    private SearchIndex<Integer> searchIndex;

    /** The saved feeds, read by the first getFeed after openSearchIndex and dropped by release() */
    private volatile List<Feed> saved;

    public DefaultFeedIndex(Context context) {
        this.context = context;
    }

    private File getFile() {
        return new File(context.getFilesDir(), "feedindex");
    }

    @Override
    public synchronized void index(String query, Collection<Feed> feeds) {
        SearchIndex<Integer> index = openSearchIndex(true);
        for(Feed feed : feeds) {
            // Each feed id is filed under the words of both the query and the feed's title, so
            // searching for either later finds it.
            index.add(query + ' ' + feed.getTitle(), feed.getFeedid());
        }
        // The index is written out and then dropped from memory, so the next open reads it from
        // the file again.
        FeedStore.write(getFile(), index);
        release();
    }

    @Override
    public Feed getFeed(Integer feedid, Feed ifNone) {
        // Read once into a local, so that a release running at the same moment cannot clear the
        // list partway through this call.
        List<Feed> feeds = saved;
        if(feeds == null) {
            saved = feeds = new FeedStore().load(FeedStore.getDownloads(context), 0, -1);
        }
        // Looks the id up by indexOf against a Feed made from that id; ifNone is returned when
        // nothing matches.
        int i = feeds.indexOf(new Feed(feedid));
        return i < 0 ? ifNone : feeds.get(i);
    }

    /** Each call reads the index anew, so a caller's copy is not changed by index() */
    @Override
    public synchronized SearchIndex openSearchIndex(boolean create) {
        // Clears the cached feeds, so the next getFeed reloads the saved ones.
        saved = null;
        searchIndex = (SearchIndex<Integer>)FeedStore.read(getFile());
        // Without a stored index, a new empty one is created only when asked for; otherwise null
        // is returned.
        if(searchIndex == null && create) {
            searchIndex = new SearchIndex<>();
        }
        return searchIndex;
    }

    @Override
    public synchronized void release() {
        searchIndex = null;
        saved = null;
    }
}
