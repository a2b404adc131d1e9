// Stand-in for com.google.firebase.auth.OAuthCredential (Firebase Authentication).
package com.google.firebase.auth;

/** The provider's own credential; for apple.com its ID token. */
public class OAuthCredential extends AuthCredential {
    private final String idToken;

    OAuthCredential(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
