/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree calls:
 * an error told to a listener.
 */
package com.opentok.android;

public class OpentokError {

    private final int errorCode;
    private final String message;

    OpentokError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
