/*
 * Walks a feed list for titles that share a word with the query. It hands each such hit past the
 * offset to the matcher until limit of them have been taken.
 */
package com.dalnoro.android.common.search;

import com.bc.search.index.SearchIndex;
import com.dalnoro.android.common.search.Matchers.Matcher;
import com.jalvolin.pu.entities.Feed;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Finds the feeds whose titles hold a word of the query. */
public class DownloadSearcher {

    /**
     * Offers the matching feeds to the matcher, skipping the first offset matches, until it has
     * taken limit of them.
     */
    public void search(String query, List<Feed> feeds, int offset, int limit, Matcher<String, Feed, Feed> matcher) {
        if(query == null) {
            return;
        }
        Set<String> words = SearchIndex.words(query);
        int matched = 0;
        int taken = 0;
        for(Feed feed : feeds) {
            if(taken >= limit) {
                return;
            }
            // The order of the && terms matters. matched grows only for titles that share a word,
            // and the matcher is asked only once offset hits have been skipped. With offset 5 and
            // limit 5, hits 0 to 4 are skipped and hits 5 to 9 are offered. A hit the matcher
            // refuses still counts toward the offset but not toward the limit.
            if(!Collections.disjoint(words, SearchIndex.words(feed.getTitle()))
                    && matched++ >= offset && matcher.matches(query, feed, feed)) {
                ++taken;
            }
        }
    }
}
