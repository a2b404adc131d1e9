/*
 * String constants for four compliance actions and two mode names; the private constructor
 * prevents instantiation.
 */
package com.calteren.jm.globalrealname;

public final class ComplianceAction {
    public static final String ALLOW = "allow";
    public static final String WAIT_CONSENT = "wait_consent";
    public static final String BLOCKED = "blocked";
    public static final String JUMP = "jump";

    public static final String MODE_BIRTHDAY_ONLY = "birthday_only";
    public static final String MODE_VN_FULL = "vn_full";

    private ComplianceAction() {
    }
}
