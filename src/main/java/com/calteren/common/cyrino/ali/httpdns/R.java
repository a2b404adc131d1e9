package com.calteren.common.cyrino.ali.httpdns;

public final class R
{
    private R()
    {

    }
}
