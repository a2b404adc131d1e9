// Stand-in for com.linecorp.linesdk.Scope (LINE SDK).
package com.linecorp.linesdk;

/**
 * Only PROFILE is defined; the LINE SDK also has openid, email and other scopes.
 */
public class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
