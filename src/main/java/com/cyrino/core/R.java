package com.cyrino.core;

public final class R {
    private R() {
    }
}
