package com.calteren.jm.firebaselogin;

public final class R {
    private R() {
    }
}
