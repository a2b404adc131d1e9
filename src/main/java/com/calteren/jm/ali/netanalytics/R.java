package com.calteren.jm.ali.netanalytics;

public final class R {
    private R() {
    }
}
