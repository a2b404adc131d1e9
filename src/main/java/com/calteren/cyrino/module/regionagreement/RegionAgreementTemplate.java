/*
 * Base class that each region agreement plugin extends: it must supply attachBaseContext, a name
 * and a version, and may override check and the empty lifecycle hooks. RegionAgreementImpl calls
 * attachBaseContext with the plugin's extr JSON, then init, onDestroy and innerCommunication.
 */
package com.calteren.cyrino.module.regionagreement;

import android.content.Context;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.Map;

/**
 * Contract for Region Agreement implementations provided by channel plugins.
 */
public abstract class RegionAgreementTemplate {

    public void appOnCreate(Context context) {
    }

    /**
     * 每个agreement实现可以通过这个接口获取配置参数
     */
    public abstract void attachBaseContext(Context context, String extra);

    public void init() {
    }

    /**
     * 通过这个方法得到agreement模块的实现名称
     */
    public abstract String getAgreementName();

    /**
     * 返回当前使用的agreement模块版本
     */
    public abstract String getAgreementVersion();


    /**
     * 校验地区协议
     */
    public void check(Map<String, Object> params) {
    }

    public void onDestroy() {
    }

    public void innerCommunication(String source, String funcName, Map<String, Object> params) {
    }

    /**
     * Sends a message to another module through BaseModuleManager, always naming regionAgreement
     * as the sender.
     */
    protected void postInner(String target, String funcName, Map<String, Object> params) {
        BaseModuleManager.getInstance().sendInner("regionAgreement", target, funcName, params);
    }
}
