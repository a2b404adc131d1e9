/*
 * Subscriber interface for security module events: each event arrives as a name plus a parameter
 * map.
 */
package com.calteren.jm.acore;

import java.util.Map;

/**
 * 安全模块事件订阅接口。
 */
public interface JMAcoreEventListener {
    void onEvent(String eventName, Map<String, Object> params);
}
