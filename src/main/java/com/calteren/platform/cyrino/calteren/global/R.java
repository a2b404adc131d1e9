package com.calteren.platform.cyrino.calteren.global;

public final class R {
    private R() {}
}
