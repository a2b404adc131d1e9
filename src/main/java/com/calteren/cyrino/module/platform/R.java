package com.calteren.cyrino.module.platform;

public final class R {

    private R() {
    }
}
