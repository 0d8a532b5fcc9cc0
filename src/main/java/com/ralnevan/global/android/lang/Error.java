/*
 * Holds a fixed code and message. Only the code has a getter, so the message is reachable only
 * through toString.
 */
package com.ralnevan.global.android.lang;

/** An error that a platform service answers with: a code, such as an HTTP status, and a message. */
public class Error {

    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // For example, code 429 with "too many requests" gives "Error 429: too many requests".
        return "Error " + code + ": " + message;
    }
}
