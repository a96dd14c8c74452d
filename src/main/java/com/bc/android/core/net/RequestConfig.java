/*
 * Holds the single timeout used for both connecting and reading a request.
 */
package com.bc.android.core.net;

public class RequestConfig {

    private final int timeoutMs;

    public RequestConfig(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** Used for both connecting and reading */
    public int getTimeoutMs() {
        return timeoutMs;
    }
}
