package com.calteren.jm.alihttpdns;

public final class R {
    private R() {}
}
