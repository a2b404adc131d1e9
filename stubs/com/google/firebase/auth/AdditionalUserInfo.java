// Stand-in for com.google.firebase.auth.AdditionalUserInfo (Firebase Authentication).
package com.google.firebase.auth;

import java.util.Map;

public class AdditionalUserInfo {
    private final Map<String, Object> profile;

    AdditionalUserInfo(Map<String, Object> profile) {
        this.profile = profile;
    }

    /** The provider's profile of the user (for apple.com: "sub", "email"). */
    public Map<String, Object> getProfile() {
        return profile;
    }
}
