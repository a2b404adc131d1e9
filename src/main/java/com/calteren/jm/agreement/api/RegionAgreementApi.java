package com.calteren.jm.agreement.api;

import com.calteren.jm.base.utils.JMLog;

public final class RegionAgreementApi {
    private static final String TAG = "RegionAgreementApi";

    /**
     * Volatile so a host set on one thread is seen by callers building URLs on another.
     */
    private static volatile String host = "";

    /**
     * Null or empty input is ignored and the previous host is kept.
     */
    public static void setHost(String host) {
        if (host == null || host.isEmpty()) {
            JMLog.e(TAG, "[setHost] host is empty, keep current value: " + RegionAgreementApi.host);
            return;
        }
        RegionAgreementApi.host = host;
        JMLog.i(TAG, "[setHost] agreement host updated: " + RegionAgreementApi.host);
    }

    private static final String PATH_CHECK = "/sdk/region-agreement/check";
    private static final String PATH_SAVE = "/sdk/region-agreement/save";

    private RegionAgreementApi() {
        // Utility class, no instantiation
    }

    private static String domain() {
        return "https://" + host;
    }

    public static String check() {
        return domain() + PATH_CHECK;
    }

    public static String save() {
        return domain() + PATH_SAVE;
    }
}
