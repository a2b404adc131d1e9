/*
 * Event names that JMOuLogin passes to the listener when a login starts and when it ends.
 */
package com.calteren.jm.ou;

public final class OuAuthEvents {

    private OuAuthEvents() {
    }

    public static final String LOGIN_OU_START  = "login_ou_start";

    public static final String LOGIN_OU_RESULT = "login_ou_result";
}
