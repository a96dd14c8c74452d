/*
 * Base filter built with the screen's context and arguments. Subclasses read the bundle in their
 * constructors and override accept.
 */
package com.dalnoro.android.common.providers;

import android.content.Context;
import android.os.Bundle;

import com.jalvolin.pu.entities.Feed;

/** Decides which feeds a screen keeps; this default keeps every feed. */
public class DataProvider {

    public DataProvider(Context context, Bundle bundle) {
    }

    public boolean accept(Feed feed) {
        return true;
    }
}
