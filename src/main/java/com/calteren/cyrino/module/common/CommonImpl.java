/*
 * Builds and runs the common module's adapters from a JSON config. attachBaseContext reads each
 * sdk_list entry, creates the named class by reflection, passes it its extr object as JSON text,
 * tags it with its sdk_type and binds it into the shared CommonRouter. After that, callByType
 * picks a single adapter by sdk_type and invokes a named method on it by reflection, while init,
 * inner messages and lifecycle events go to every bound adapter in binding order. One instance
 * holds the router and the context, so attachBaseContext must run before init or any dispatch;
 * otherwise those calls find no adapters.
 */
package com.calteren.cyrino.module.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.utils.ClassUtils;
import com.calteren.cyrino.core.utils.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CommonImpl：公共能力桥接模块的单例实现——多适配器持有 + 分发。
 *
 * <p>职责：
 * <ul>
 *   <li>{@link #attachBaseContext}：解析 config → 反射实例化各 CommonTemplate → 绑定到 {@link CommonRouter}</li>
 *   <li>{@link #callByType}：{@code call(sdk_type, func, param)} 精确分发</li>
 *   <li>各生命周期方法：委托 {@code mRouter} 广播到所有适配器</li>
 * </ul>
 *
 */
public class CommonImpl {

    /**
     * The only store of adapters, filled solely by attachBaseContext and never replaced. Calling
     * attachBaseContext again adds to it, and the router ignores any repeated sdk_type.
     */
    private final CommonRouter mRouter = new CommonRouter();
    /**
     * Null until attachBaseContext runs, and set even when the config is then rejected.
     */
    private Context            mContext;

    private CommonImpl() {
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, so the instance is
     * created once without explicit locking.
     */
    private static class InstanceImpl {
        private static final CommonImpl mInstance = new CommonImpl();
    }

    public static CommonImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    public Context getContext() {
        return mContext;
    }

    //================================ 初始化 ================================

    /**
     * 解析 config → 反射实例化各适配器 → 绑定到桥接容器。
     *
     * <p>完成 sdk_list 的解析、反射实例化、{@code adapter.attachBaseContext(ctx, sdkExtr)} 及绑定。
     */
    void attachBaseContext(Context context, String config) {
        // Stored before validation, so getContext returns this context even if setup stops below.
        mContext = context;
        JSONObject configJson = JsonUtils.parseObject(config);
        // A config with no keys stops setup with nothing bound, so callByType returns null and
        // lifecycle dispatch reaches no adapter.
        if (configJson.length() == 0) {
            JMLog.e("common module init failed, please check config file");
            return;
        }
        JSONArray sdkList = configJson.optJSONArray("sdk_list");
        // optJSONArray returns null both when sdk_list is absent and when it is not an array, and
        // both cases end setup the same way.
        if (sdkList == null || sdkList.length() <= 0) {
            JMLog.e("common module init failed, sdk_list is empty");
            return;
        }

        JMLog.i("common module init: " + config);
        // Each entry is handled on its own, so a bad entry skips only itself. For example, with
        // three entries where the second names a missing class, the first and third are still
        // bound.
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject channelConfig = sdkList.optJSONObject(i);
            // optJSONObject returns null for elements that are not objects, such as a bare string
            // in the array.
            if (channelConfig == null) continue;
            String pluginClassName = channelConfig.optString("plugin_class_name");
            CommonTemplate adapter = createAdapter(pluginClassName);
            if (adapter == null) continue;
            try {
                JSONObject extr = channelConfig.optJSONObject("extr");
                // A missing or non-object extr becomes "{}", so every adapter receives JSON object
                // text.
                adapter.attachBaseContext(context, extr != null ? extr.toString() : "{}");
            } catch (Exception e) {
                JMLog.e("adapter attachBaseContext failed: " + pluginClassName + ", " + e);
                // An adapter whose attachBaseContext throws is dropped before it is tagged or
                // bound, so it gets no later events.
                continue;
            }
            // optString yields "" when the key is absent; bind rejects an empty type, so such an
            // adapter is configured but never bound.
            String sdkType = channelConfig.optString("sdk_type");
            // The type is set before bind so the adapter can read it through getSdkType; it is
            // stored even if bind then rejects the adapter.
            adapter.setSdkType(sdkType);
            mRouter.bind(sdkType, adapter);
            JMLog.i("common adapter loaded: sdk_type=" + sdkType + ", " + pluginClassName);
        }
    }

    /**
     * Returns null, after logging, for an empty name, a class that cannot be loaded or
     * constructed, or a class that is not a CommonTemplate.
     */
    private CommonTemplate createAdapter(String pluginClassName) {
        if (pluginClassName == null || pluginClassName.isEmpty()) {
            JMLog.e("plugin_class_name is empty, skip");
            return null;
        }
        try {
            // getConstructor() finds only a public no-argument constructor; any reflection
            // failure, or an exception from the constructor, lands in the catch below.
            Object instance = Class.forName(pluginClassName).getConstructor().newInstance();
            if (instance instanceof CommonTemplate) {
                return (CommonTemplate) instance;
            }
            JMLog.e(pluginClassName + " is not a CommonTemplate, skip");
        } catch (Exception e) {
            JMLog.e("create common adapter failed: " + pluginClassName + ", " + e);
        }
        return null;
    }

    /**
     * 初始化容器（内部调用各适配器 init）。
     */
    void init() {
        // The router runs its own base init, then each adapter's init in binding order.
        mRouter.init();
    }

    //================================ 精确调用 ================================

    /**
     * 按 sdkType 精确分发，反射调用对应适配器的业务方法。
     *
     * <p>由 {@code CommonModule.callByType} 调用；找不到适配器时返回 null。
     */
    Object callByType(String sdkType, String funcName, Map<String, Object> param) {
        // Null for an empty sdkType as well as for one that no adapter was bound under.
        CommonTemplate adapter = mRouter.findByType(sdkType);
        if (adapter == null) {
            JMLog.w("no common adapter for sdk_type: " + sdkType + ", func: " + funcName);
            return null;
        }

        // The adapter, its sdkType, the method name and param are handed to ClassUtils.invoke, and
        // whatever it returns is passed back unchanged.
        return ClassUtils.invoke(adapter, sdkType, funcName, param);
    }

    //================================ 模块间通信 ================================

    /**
     * 模块间通信：透传到所有适配器。
     */
    void dispatchInner(String sender, String fun, Map<String, Object> message) {
        // Every bound adapter receives the message whatever its sdk_type; sender is not used for
        // filtering here.
        for (CommonTemplate adapter : mRouter.adapters()) {
            // The same message map instance goes to each adapter in turn, so any change one
            // adapter makes to it is visible to the adapters after it.
            adapter.innerCommunication(sender, fun, message);
        }
    }

    //================================ 生命周期分发 ================================

    void dispatchOnStart() {
        // Each lifecycle dispatch is a single router call that loops over all bound adapters in
        // binding order.
        mRouter.onStart();
    }

    void dispatchOnResume() {
        mRouter.onResume();
    }

    void dispatchOnPause() {
        mRouter.onPause();
    }

    void dispatchOnStop() {
        mRouter.onStop();
    }

    void dispatchOnRestart() {
        mRouter.onRestart();
    }

    void dispatchOnNewIntent(Intent intent) {
        mRouter.onNewIntent(intent);
    }

    void dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        mRouter.onActivityResult(requestCode, resultCode, data);
    }

    void dispatchOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mRouter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void dispatchOnConfigurationChanged(Configuration newConfig) {
        mRouter.onConfigurationChanged(newConfig);
    }

    void dispatchOnDestroy() {
        mRouter.onDestroy();
    }
}
