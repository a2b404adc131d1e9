package com.calteren.permission.calteren;

public final class R {
    private R() {
    }
}
