/*
 * Holds the event names for agreement required, agreed and failed, plus the check function name;
 * the private constructor stops instantiation.
 */
package com.calteren.cyrino.module.regionagreement;

public final class JMRegionAgreementFunc {

    public static final String EVENT_REQUIRED = "region_agreement_required";

    public static final String EVENT_AGREED = "region_agreement_agreed";

    public static final String EVENT_FAILED = "region_agreement_failed";

    public static final String CHECK = "check";

    private JMRegionAgreementFunc() {
    }
}
