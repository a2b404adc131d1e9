/*
 * Extends JMCode with three result codes, 1001 to 1003, for a cancelled payment, a failed payment
 * and a failed product-list fetch.
 */
package com.calteren.cyrino.module.platform.api;

import com.calteren.cyrino.core.Base.JMCode;

public class PlatformApiCode extends JMCode {
    public static final int CODE_PAY_CANCEL = 1001;
    public static final int CODE_PAY_FAIL = 1002;
    public static final int CODE_GET_PRODUCT_LIST_FAIL = 1003;
}
