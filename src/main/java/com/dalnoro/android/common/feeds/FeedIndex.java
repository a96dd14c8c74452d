/*
 * Declares the on-device index that links search words to feed ids and looks up saved feeds by id.
 * A caller opens the search index, uses it, and then releases it.
 */
package com.dalnoro.android.common.feeds;

import com.bc.search.index.SearchIndex;
import com.jalvolin.pu.entities.Feed;

import java.util.Collection;

/** Finds feeds by the words of the searches that brought them and of their titles. */
public interface FeedIndex {

    void index(String query, Collection<Feed> feeds);

    /** Returns the feed of that id kept on the device, or ifNone */
    Feed getFeed(Integer feedid, Feed ifNone);

    /**
     * Returns the index of feed ids, or null when there is none yet and create is false. Each
     * call is followed by release().
     */
    SearchIndex openSearchIndex(boolean create);

    void release();
}
