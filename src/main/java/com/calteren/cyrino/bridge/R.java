package com.calteren.cyrino.bridge;

public final class R {
    private R() {
    }
}
