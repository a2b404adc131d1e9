// Stand-in for the Aliyun log service Android SDK: user fields attached to each log.
package com.aliyun.sls.android.core.configuration;

public class UserInfo {
}
