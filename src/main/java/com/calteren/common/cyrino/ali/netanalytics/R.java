package com.calteren.common.cyrino.ali.netanalytics;

public final class R
{
    private R()
    {

    }
}
