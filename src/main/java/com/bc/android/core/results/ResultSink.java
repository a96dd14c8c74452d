/*
 * Receives results one at a time as they are found.
 */
package com.bc.android.core.results;

/** Where results are put as they are found. */
public interface ResultSink<T> {

    void add(T result);
}
