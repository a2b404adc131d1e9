// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication).
package com.google.firebase.auth;

/**
 * A class built in this package here, whereas in Firebase AuthResult is an interface.
 */
public class AuthResult {
    private final AdditionalUserInfo additionalUserInfo;
    private final FirebaseUser user;
    private final AuthCredential credential;

    AuthResult(AdditionalUserInfo additionalUserInfo, FirebaseUser user, AuthCredential credential) {
        this.additionalUserInfo = additionalUserInfo;
        this.user = user;
        this.credential = credential;
    }

    public AdditionalUserInfo getAdditionalUserInfo() {
        return additionalUserInfo;
    }

    public FirebaseUser getUser() {
        return user;
    }

    public AuthCredential getCredential() {
        return credential;
    }
}
