/*
 * Holds the callback that a searcher calls for each hit. The callback answers whether it took that
 * hit.
 */
package com.dalnoro.android.common.search;

public class Matchers {

    public interface Matcher<Q, I, V> {
        /** Returns whether the matched value was taken */
        boolean matches(Q query, I item, V matchedValue);
    }
}
