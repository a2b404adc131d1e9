package com.calteren.jm.firebase.analytics;

public final class R {

    private R() {
    }
}
