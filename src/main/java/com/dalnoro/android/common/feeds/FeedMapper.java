/*
 * Turns the JSON objects sent by the feed server into Feed entities, one for each object and in
 * the same order. getParser hands out a new Parser on every call, and a Parser keeps no state
 * between calls.
 */
package com.dalnoro.android.common.feeds;

import com.jalvolin.pu.entities.Feed;

import java.util.ArrayList;
import java.util.List;

/** Makes feeds of the server's JSON objects. */
public class FeedMapper {

    public Parser getParser() {
        return new Parser();
    }

    public static class Parser {

        public List<Feed> parse(List<org.json.a.c> objects) {
            List<Feed> feeds = new ArrayList<>(objects.size());
            for(org.json.a.c object : objects) {
                // feedid must be present and must be a JSON number, which intValue narrows to an
                // int. A missing title, category or content simply stays null.
                Feed feed = new Feed(((Number)object.get("feedid")).intValue());
                feed.setTitle((String)object.get("title"));
                feed.setCategory((String)object.get("category"));
                feed.setContent((String)object.get("content"));
                feeds.add(feed);
            }
            return feeds;
        }
    }
}
