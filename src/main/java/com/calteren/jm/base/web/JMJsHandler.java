package com.calteren.jm.base.web;

/** JS 调用回调处理器接口 */
public interface JMJsHandler {
    /**
     * 处理 JS 调用事件
     * @param funcName 调用的功能名称
     * @param data 传递的数据字符串
     * @return true 表示已处理, false 表示未处理, 可继续分发
     */
    boolean onJsCall(String funcName, String data);
}
