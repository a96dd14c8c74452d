/*
 * Holds a response's status code and status message; BaseLoader creates one for each response and
 * isReady reads its code.
 */
package com.bc.android.core.net;

/** The status of a response. */
public class ResponseData {

    private final int code;
    private final String message;

    public ResponseData(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
