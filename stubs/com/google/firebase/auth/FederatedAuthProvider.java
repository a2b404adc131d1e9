// Stand-in for com.google.firebase.auth.FederatedAuthProvider (Firebase Authentication).
package com.google.firebase.auth;

public abstract class FederatedAuthProvider {
    public abstract String getProviderId();
}
