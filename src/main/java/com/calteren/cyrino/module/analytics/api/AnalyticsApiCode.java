package com.calteren.cyrino.module.analytics.api;

/**
 * analytics model callback code
 *
 */
public class AnalyticsApiCode {

    /**
     * Code value a callback carries when the analytics call succeeds.
     */
    public static final int CODE_SUCCESS = 0;
}
