package com.calteren.jm.googlelogin;

/**
 * Data returned after a successful Google native login.
 */
public class GoogleLoginResult {

    /**
     * Google ID token.
     */
    public final String idToken;

    /**
     * Google account id (user id).
     */
    public final String id;

    /**
     * Display name.
     */
    public final String displayName;

    /**
     * Profile picture URI.
     */
    public final String profilePictureUri;
  

    /**
     * Values are stored as given, without null checks. displayName may be null; GoogleLogin passes
     * "" rather than null for a missing picture.
     */
    public GoogleLoginResult(String idToken, String id, String displayName, String profilePictureUri) {
        this.idToken = idToken;
        this.id = id;
        this.displayName = displayName;
        this.profilePictureUri = profilePictureUri;
    }

    @Override
    public String toString() {
        // Only whether a token is present is printed. Logging this result never writes out the ID
        // token or picture URI.
        return "GoogleLoginResult{"
                + "id='" + id + '\''
                + ", displayName='" + displayName + '\''
                + ", hasIdToken=" + (idToken != null && !idToken.isEmpty())
                + '}';
    }
}
