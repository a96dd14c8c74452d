/*
 * Accepts a feed only when TextUtils finds its content non-empty. Title and category play no part
 * in the decision.
 */
package com.dalnoro.android.common.providers;

import android.content.Context;
import android.os.Bundle;

import com.bc.android.core.util.TextUtils;
import com.jalvolin.pu.entities.Feed;

/** Keeps the feeds that carry an article to read. */
public class ArticleProvider extends DataProvider {

    public ArticleProvider(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    public boolean accept(Feed feed) {
        return !TextUtils.isEmpty(feed.getContent());
    }
}
