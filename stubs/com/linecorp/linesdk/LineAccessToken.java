// Stand-in for com.linecorp.linesdk.LineAccessToken (LINE SDK).
package com.linecorp.linesdk;

/**
 * Keeps only the token string; the LINE SDK's token also carries expiry and issue times.
 */
public class LineAccessToken {
    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
