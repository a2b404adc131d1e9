package com.calteren.jm.linelogin;

/**
 * Data returned after a successful LINE login.
 */
public class LineLoginResult {

    /**
     * LINE access token.
     */
    public final String accessToken;

    public LineLoginResult(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        // Only whether a token is present is printed, so logging this never writes the token.
        return "LineLoginResult{hasAccessToken=" + (accessToken != null && !accessToken.isEmpty()) + '}';
    }
}
