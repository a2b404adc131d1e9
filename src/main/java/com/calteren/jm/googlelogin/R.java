package com.calteren.jm.googlelogin;

/**
 * Empty R class for the google-login module.
 */
public final class R {

    private R() {
    }
}
