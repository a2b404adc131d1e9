package com.calteren.jm.accountou;

import java.util.Map;

/**
 * 事件监听器。回调事件名 + 参数字典，
 * 具体上报由宿主自行处理。
 */
public interface OuLoginEventListener {
    /**
     * 业务事件回调。
     *
     * @param event  事件名
     * @param params 事件参数字典，可能为 null
     */
    void onEvent(String event, Map<String, Object> params);
}
