/*
 * Mutable parameters for one WebView page, with public fields and setters that return this. new
 * JMWebOptions(url, title).orientation(0).userAgent(ua) sets up a landscape page in one
 * expression; JMWebManager later sends null fields as empty strings.
 */
package com.calteren.jm.base.web;

/** WebView 页面参数 */
public class JMWebOptions {
    /** H5 地址 */
    public String url;
    /** 页面标题 */
    public String title;
    /** 屏幕方向: -1 不指定 | 0 横屏 | 1 竖屏 */
    public int orientation = -1;
    /** User-Agent */
    public String userAgent;
    /** 扩展信息，回传给 H5 端的 getDeviceInfo() 等 */
    public String extInfo;

    public JMWebOptions() {}

    public JMWebOptions(String url) {
        this.url = url;
    }

    public JMWebOptions(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public JMWebOptions orientation(int o) {
        this.orientation = o;
        return this;
    }

    public JMWebOptions userAgent(String ua) {
        this.userAgent = ua;
        return this;
    }

    public JMWebOptions extInfo(String info) {
        this.extInfo = info;
        return this;
    }
}
