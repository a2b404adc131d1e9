package com.calteren.share.cyrino.global;

public final class R {
    private R() {}
}
