package com.calteren.cyrino.module.regionagreement;

public final class R {
    private R() {
    }
}
