/*
 * An exception that keeps the response data that came back, so the caller can inspect it.
 */
package com.bc.android.core.io;

/** A response that came with data, but not the data asked for. */
public class ResponseException extends Exception {

    private final Object data;

    public ResponseException(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
