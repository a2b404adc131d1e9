// Stand-in for com.google.android.libraries.identity.googleid.GoogleIdTokenCredential (Sign in with Google).
package com.google.android.libraries.identity.googleid;

import android.net.Uri;
import android.os.Bundle;

import standin.SignInTokens;

/**
 * The Google ID token of the device's account: a JWT whose subject is the account (see standin.SignInTokens).
 */
public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "display_name";
    private static final String KEY_TOKEN = "id_token";

    private final String id;
    private final String displayName;
    private final String idToken;

    private GoogleIdTokenCredential(String id, String displayName, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    /** The credential data Credential Manager hands out for an account (stand-in side). */
    public static Bundle bundleFor(String account, GetSignInWithGoogleOption option) {
        Bundle data = new Bundle();
        String name = account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
        data.putString(KEY_ID, account);
        data.putString(KEY_NAME, name);
        data.putString(KEY_TOKEN, SignInTokens.jwt("https://accounts.google.com", account, account, name));
        return data;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String token = data.getString(KEY_TOKEN);
        if (token == null || data.getString(KEY_ID) == null) {
            throw new IllegalArgumentException("not a Google ID token credential");
        }
        return new GoogleIdTokenCredential(data.getString(KEY_ID), data.getString(KEY_NAME), token);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The device account has no profile picture here. */
    public Uri getProfilePictureUri() {
        return null;
    }

    public String getIdToken() {
        return idToken;
    }
}
