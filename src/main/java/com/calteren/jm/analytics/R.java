package com.calteren.jm.analytics;

public final class R {
    private R() {
    }
}
