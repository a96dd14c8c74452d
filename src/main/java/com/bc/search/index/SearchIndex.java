/*
 * Maps each lower-case word to the set of values filed under it. add files a value under every
 * distinct word of a text, and search walks the words of a query, offering each value once to a
 * callback. LimitedCallback wraps a callback with its own offset and limit. The class is
 * Serializable, so a whole index can be written to a file and read back.
 */
package com.bc.search.index;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/** Maps words to the values filed under them. */
public class SearchIndex<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sorted by word, and each word's values are kept in a LinkedHashSet, so a value is filed only
     * once per word and keeps the order it was added in.
     */
    private final TreeMap<String, Set<T>> tree = new TreeMap<>();

    public interface Callback<T> {
        /** Returns whether the value was taken */
        boolean accept(String word, T value);
    }

    /** Passes on values from offset, until limit of them have been taken. */
    public static class LimitedCallback<T> implements Callback<T> {

        private final Callback<T> callback;
        private final int offset;
        private final int limit;
        private int seen;
        private int taken;

        public LimitedCallback(Callback<T> callback, int offset, int limit) {
            this.callback = callback;
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        public boolean accept(String word, T value) {
            // seen counts every value offered, including those skipped: with offset 2 and limit 3,
            // the first two offers are refused, and the next ones are passed on until three have
            // been taken. A value the wrapped callback refuses does not count as taken.
            if(seen++ < offset || taken >= limit || !callback.accept(word, value)) {
                return false;
            }
            ++taken;
            return true;
        }
    }

    public static class SearchException extends Exception {
        public SearchException(String message) {
            super(message);
        }
    }

    /** The distinct words of the text, in lower case */
    public static Set<String> words(String text) {
        // Splits on runs of non-word characters: "Hello, World!" gives hello and world. Text that
        // starts with a separator gives an empty first element, which the next line removes.
        Set<String> words = new LinkedHashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("\\W+")));
        words.remove("");
        return words;
    }

    public void add(String text, T value) {
        for(String word : words(text)) {
            Set<T> values = tree.get(word);
            if(values == null) {
                tree.put(word, values = new LinkedHashSet<>());
            }
            values.add(value);
        }
    }

    /**
     * Offers each value filed under a word of the query once, skipping the first offset of them,
     * until limit have been taken.
     * @return The number of values taken
     */
    public int search(String query, Callback<T> callback, int offset, int limit) throws SearchException {
        if(query == null) {
            throw new SearchException("No query");
        }
        // A value filed under several query words is offered only once, and the first offset
        // distinct values are skipped. For example, with offset 1, "a" holding 1 and 2, and "b"
        // holding 2 and 3, value 1 is skipped and 2 and 3 are offered.
        Set<T> offered = new LinkedHashSet<>();
        int taken = 0;
        for(String word : words(query)) {
            Collection<T> values = tree.get(word);
            if(values == null) {
                continue;
            }
            for(T value : values) {
                // Checked before each value, so with a limit of 0 nothing is offered.
                if(taken >= limit) {
                    return taken;
                }
                // A value the callback refuses is still marked as offered, so it is not offered
                // again under another word.
                if(offered.add(value) && offered.size() > offset && callback.accept(word, value)) {
                    ++taken;
                }
            }
        }
        return taken;
    }
}
