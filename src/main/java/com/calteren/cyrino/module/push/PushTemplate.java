/*
 * Base class that each push plugin extends: it must supply attachBaseContext, a name and a
 * version, and may override the empty lifecycle, login and logout hooks. PushImpl calls
 * attachBaseContext with the plugin's extr JSON, then later init, onDestroy and
 * innerCommunication.
 */
package com.calteren.cyrino.module.push;

import android.content.Context;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.Map;

/**
 * Contract for push implementations provided by channel plugins.
 */
public abstract class PushTemplate {

    public void appOnCreate(Context context) {
    }

    /**
     * 每个push实现可以通过这个接口获取配置参数
     */
    public abstract void attachBaseContext(Context context, String extra);

    public void init() {
    }

    /**
     * 通过这个方法得到push sdk的实现名称
     */
    public abstract String getPushName();

    /**
     * 返回当前使用的sdk版本
     */
    public abstract String getPushVersion();

    /**
     * 登陆成功时调用
     */
    public Object onLoginSuccess(Map<String, Object> params) {
        return null;
    }

    public Object onLogout(Map<String, Object> params) {
        return null;
    }

    public void onDestroy() {
    }

    public void innerCommunication(String source, String funcName, Map<String, Object> params) {
    }

    /**
     * Sends a message to another module through BaseModuleManager, always with push as the sending
     * module's name.
     */
    protected void postInner(String target, String funcName, Map<String, Object> params) {
        BaseModuleManager.getInstance().sendInner("push", target, funcName, params);
    }
}
