// Stand-in for the Alibaba Cloud HTTPDNS Android SDK: the settings a service is built with.
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

public class InitConfig {
    final Context context;
    /**
     * No lookup in HttpDnsService uses secretKey or aesSecretKey, while the Alibaba Cloud HTTPDNS
     * SDK signs or encrypts its requests with them.
     */
    final String secretKey;
    final String aesSecretKey;
    final boolean preResolveAfterNetworkChanged;
    final boolean enableCacheIp;
    final boolean enableExpiredIp;

    private InitConfig(Builder b) {
        context = b.context;
        secretKey = b.secretKey;
        aesSecretKey = b.aesSecretKey;
        preResolveAfterNetworkChanged = b.preResolveAfterNetworkChanged;
        enableCacheIp = b.enableCacheIp;
        enableExpiredIp = b.enableExpiredIp;
    }

    public static class Builder {
        private Context context;
        private String secretKey;
        private String aesSecretKey;
        private boolean preResolveAfterNetworkChanged;
        private boolean enableCacheIp;
        private boolean enableExpiredIp;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder setAesSecretKey(String aesSecretKey) {
            this.aesSecretKey = aesSecretKey;
            return this;
        }

        public Builder setPreResolveAfterNetworkChanged(boolean enable) {
            this.preResolveAfterNetworkChanged = enable;
            return this;
        }

        public Builder setEnableCacheIp(boolean enable) {
            this.enableCacheIp = enable;
            return this;
        }

        public Builder setEnableExpiredIp(boolean enable) {
            this.enableExpiredIp = enable;
            return this;
        }

        public InitConfig build() {
            return new InitConfig(this);
        }
    }
}
