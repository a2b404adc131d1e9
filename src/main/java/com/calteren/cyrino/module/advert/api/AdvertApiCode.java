/*
 * Holds the result code constant advert interfaces use for success.
 */
package com.calteren.cyrino.module.advert.api;

public class AdvertApiCode {
    /**
     * 接口code:成功.
     */
    public static final int CODE_SUCCESS = 0;
}
