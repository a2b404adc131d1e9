package com.calteren.platform.cashierpay;

public final class R {
    private R() {
    }
}
