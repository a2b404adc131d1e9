package com.calteren.jm.facebook.analytics;

public final class R {
    private R() {}
}
