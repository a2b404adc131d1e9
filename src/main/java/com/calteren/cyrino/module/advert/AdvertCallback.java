/*
 * Singleton with no other members; the nested holder class creates its one instance on the first
 * getInstance call.
 */
package com.calteren.cyrino.module.advert;

/**
 * 广告模块动态回调点
 */
public class AdvertCallback {
    private AdvertCallback() {
    }

    private static class InstanceImpl {
        private static final AdvertCallback mInstance = new AdvertCallback();
    }

    public static AdvertCallback getInstance() {
        return InstanceImpl.mInstance;
    }


}
