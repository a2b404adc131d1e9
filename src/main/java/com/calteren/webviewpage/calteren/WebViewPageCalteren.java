/*
 * Opens a configured questionnaire page in the SDK's web view. attachBaseContext parses the SDK
 * config into mExtr. openQuestionnaire reads questionnaire_url from it, appends every entry of the
 * game's data as a query parameter and loads the result through JMWebManager. Both paths return
 * what the template's openQuestionnaire returns. attachBaseContext must run first; before that
 * mExtr is an empty object and nothing opens.
 */
package com.calteren.webviewpage.calteren;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.web.JMWebManager;
import com.calteren.cyrino.core.utils.JsonUtils;
import com.calteren.cyrino.module.webviewpage.WebViewPageTemplate;

import java.util.Map;

import org.json.JSONObject;

/**
 * calteren 页面渠道：openQuestionnaire 在 SDK 的 WebView（{@link JMWebManager}）中打开
 * extr 的 questionnaire_url，游戏参数追加到其 query。
 */
public class WebViewPageCalteren extends WebViewPageTemplate {

    private static final String TAG = "WebViewPageCalteren";
    private static final String PLATFORM_NAME = "calteren";

    private JSONObject mExtr = new JSONObject();

    @Override
    public void attachBaseContext(Context context, String sdkConfig) {
        JMLog.i(TAG, "[attachBaseContext] config: " + sdkConfig);
        mExtr = JsonUtils.parseObject(sdkConfig);
    }

    @Override
    public Object openQuestionnaire(Map<String, Object> data) {
        // optString gives an empty string for a missing key, so an unset URL takes the early
        // return.
        String url = mExtr.optString("questionnaire_url");
        if (TextUtils.isEmpty(url)) {
            JMLog.e(TAG, "[openQuestionnaire] questionnaire_url is not configured, nothing opened");
            return super.openQuestionnaire(data);
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Parameters follow the map's iteration order. String.valueOf turns a null value
                // into "null", so the key still appears. Example: a URL ending in ?a=1 with data
                // {role_id=7} becomes ?a=1&role_id=7.
                builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        JMWebManager.getInstance().load(builder.build().toString());
        return super.openQuestionnaire(data);
    }

    @Override
    public String getWebViewPageName() {
        return PLATFORM_NAME;
    }

    @Override
    public String getWebViewPageVersion() {
        return "1.0.0";
    }
}
