package com.calteren.jm.fcmpush;

public final class R {

    private R() {
    }
}
