// Stand-in for the Alibaba Cloud HTTPDNS Android SDK: which address families a lookup asks for.
package com.alibaba.sdk.android.httpdns;

public enum RequestIpType {
    auto
}
