package com.calteren.cyrino.module.webviewpage;

public final class R {
    private R() {
    }
}
