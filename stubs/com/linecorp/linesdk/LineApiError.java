// Stand-in for com.linecorp.linesdk.LineApiError (LINE SDK).
package com.linecorp.linesdk;

/**
 * Keeps only the message; the LINE SDK's error also carries the HTTP response code.
 */
public class LineApiError {
    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
