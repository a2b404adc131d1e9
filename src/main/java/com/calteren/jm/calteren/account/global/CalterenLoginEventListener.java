package com.calteren.jm.calteren.account.global;

import java.util.Map;

/**
 * 登录流程事件订阅接口。
 * <p>
 * 事件名常量见 {@link CalterenEvents}。
 */
public interface CalterenLoginEventListener {
    /**
     * eventName is one of the CalterenEvents values, and params carries that event's extra fields.
     */
    void onEvent(String eventName, Map<String, Object> params);
}
