package com.calteren.push.global;

public final class R {
    private R() {}
}
