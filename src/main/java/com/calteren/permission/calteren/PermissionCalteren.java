/*
 * Answers permission queries from the game and from other modules with Android's runtime
 * permission calls. check reads the grant state at once. request answers at once when the name is
 * empty, another request is in flight, the permission is already granted or no activity is
 * available; otherwise it records a Pending and asks the system, whose answer arrives later in
 * onPermissionResult. Every answer goes through route, which sends check_result or request_result
 * to the calling module for bus requests, or hands a PermissionCallback call to the UI thread for
 * game requests. openSystemSettings only opens the app's details screen and sends no answer.
 */
package com.calteren.permission.calteren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.cyrino.module.permission.PermissionCallback;
import com.calteren.cyrino.module.permission.PermissionTemplate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * calteren 自研运行时权限渠道。纯 Android API 实现，不依赖任何第三方权限 SDK。
 * <p>
 * 触发侧（游戏 / 其它模块经 innerCommunication）的回传协议：
 *   <ul>
 *     <li>{@code check} → {@code check_result} : data = {@link #buildMap(String, String)}
 *         （{@code {"permission": <string>, "status": "granted"|"denied"|"permanently_denied"}}）</li>
 *     <li>{@code request} → {@code request_result} : 同上结构</li>
 *     <li>{@code openSystemSettings} → 跳转到系统应用详情页后<strong>不发回执</strong></li>
 *   </ul>
 * 游戏侧经 PermissionCallback.getInstance().permissionCallback 回传 method、code、msg 及
 * {@code {"permission": <string>, "status": <string>}}。
 */
public class PermissionCalteren extends PermissionTemplate {

    private static final String PLATFORM_NAME = "calteren";

    private static final String TAG = "PermissionCalteren";

    /** Android 系统权限请求码。 */
    private static final int REQUEST_CODE = 28689;

    /** 触发来源：游戏回调 */
    private static final int SOURCE_GAME = 0;

    /** 触发来源：跨模块 (via innerCommunication) */
    private static final int SOURCE_BUS = 1;

    /** 在途请求的来源路由；并发只允许 1 个（见 {@link #doRequest(String, int, String)}）。 */
    private static volatile Pending sPending;

    /**
     * This channel takes no settings, so the config is only logged.
     */
    @Override
    public void attachBaseContext(Context context, String sdkConfig) {
        JMLog.i(TAG, "[attachBaseContext] config: " + sdkConfig);
    }

    @Override
    public Object check(Map<String, Object> data) {
        // getString turns a null map, a missing key or a non-String value into "", which doCheck
        // reports as denied.
        String permission = getString(data, "permission");
        try {
            String status = doCheck(permission);
            route(SOURCE_GAME, null, "check", permission, status);
        } catch (Throwable t) {
            JMLog.e(TAG, "[check] failed: " + t.getMessage());
            route(SOURCE_GAME, null, "check", permission, "denied",
                    1, "check failed: " + t.getMessage());
        }
        return null;
    }

    @Override
    public Object request(Map<String, Object> data) {
        String permission = getString(data, "permission");
        try {
            // Every answer to this request, immediate or later, goes to the game, because the
            // source is SOURCE_GAME and no module is named.
            doRequest(permission, SOURCE_GAME, null);
        } catch (Throwable t) {
            JMLog.e(TAG, "[request] failed: " + t.getMessage());
            route(SOURCE_GAME, null, "request", permission, "denied",
                    1, "request failed: " + t.getMessage());
        }
        return null;
    }

    @Override
    public Object openSystemSettings(Map<String, Object> data) {
        String permission = getString(data, "permission");
        try {
            if (TextUtils.isEmpty(permission)) {
                JMLog.e(TAG, "[openSystemSettings] permission is empty");
                return null;
            }
            // The intent is started from the current activity, so without one nothing opens.
            // FLAG_ACTIVITY_NEW_TASK opens the settings screen as a separate task.
            if (!JMBase.isActivityAvailable()) {
                JMLog.e(TAG, "[openSystemSettings] activity unavailable");
                return null;
            }
            Activity activity = JMBase.getActivity();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI selects this app's own details page; the permission is only checked
            // for emptiness and logged.
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            JMLog.i(TAG, "[openSystemSettings] opened system settings for permission: " + permission);
        } catch (Throwable t) {
            JMLog.e(TAG, "[openSystemSettings] failed: " + t.getMessage());
        }
        return null;
    }

    // ========== 跨模块通信 ==========

    @Override
    public void innerCommunication(String fromModule, String action, Map<String, Object> data) {
        String permission = getString(data, "permission");
        try {
            // Any other action falls through and produces no answer.
            if ("check".equals(action)) {
                String status = doCheck(permission);
                route(SOURCE_BUS, fromModule, "check", permission, status);
            } else if ("request".equals(action)) {
                doRequest(permission, SOURCE_BUS, fromModule);
            } else if ("openSystemSettings".equals(action)) {
                openSystemSettings(data);
            }
        } catch (Throwable t) {
            JMLog.e(TAG, "[innerCommunication] failed: " + t.getMessage());
            // 仅 check/request 有回调；openSystemSettings 无回执，无需补发
            if ("check".equals(action) || "request".equals(action)) {
                route(SOURCE_BUS, fromModule, action, permission, "denied",
                        1, action + " failed: " + t.getMessage());
            }
        }
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results carrying another request code belong to other callers and are left alone.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        Pending pending = sPending;
        if (pending == null) {
            JMLog.w(TAG, "[onPermissionResult] no pending request, discard");
            return;
        }
        String permission = pending.permission;
        String status;
        // Each request asks for a single permission, so only the first grant result is read. A
        // null or empty array counts as refused.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            status = "granted";
        } else {
            // 用户拒绝：区分 denied（仍可再请求）/ permanently_denied（需去设置）。
            // shouldShowRequestPermissionRationale 在用户勾选"不再询问"后返回 false。
            Activity activity = JMBase.getActivity();
            // With no activity, a refusal is reported as plain denied.
            boolean permanently = activity != null && !activity.shouldShowRequestPermissionRationale(permission);
            status = permanently ? "permanently_denied" : "denied";
        }
        // Cleared before routing, so a request made in response to this answer is not rejected as
        // concurrent.
        sPending = null;
        route(pending.source, pending.fromModule, "request", permission, status);
    }

    /** 同步检查，返回 granted / denied。 */
    private String doCheck(String permission) {
        // An empty name gives denied instead of reaching checkSelfPermission.
        if (TextUtils.isEmpty(permission)) {
            return "denied";
        }
        Context ctx = JMBase.getAppContext();
        if (ctx == null) {
            return "denied";
        }
        // Reads the current grant state without asking the user, so check never reports
        // permanently_denied.
        return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                ? "granted" : "denied";
    }

    /** 触发权限请求；已授权直接回调 granted。 */
    private void doRequest(String permission, int source, String fromModule) {
        if (TextUtils.isEmpty(permission)) {
            route(source, fromModule, "request", permission,
                    "denied", 1, "invalid permission: empty");
            return;
        }
        // Only one request may wait for onPermissionResult, because the single REQUEST_CODE and
        // the single sPending cannot tell two apart. A second request is answered denied, and the
        // message names the permission already in flight.
        if (sPending != null) {
            JMLog.w(TAG, "a permission request is already in flight: " + sPending.permission);
            route(source, fromModule, "request", permission,
                    "denied", 1,
                    "concurrent permission request rejected: " + sPending.permission);
            return;
        }
        Context ctx = JMBase.getAppContext();
        // When the app context is null, the already-granted shortcut is skipped and the system
        // request is still attempted.
        if (ctx != null && ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            route(source, fromModule, "request", permission,
                    "granted", 0, "already granted");
            return;
        }
        if (!JMBase.isActivityAvailable()) {
            JMLog.e(TAG, "activity unavailable, cannot request permission");
            route(source, fromModule, "request", permission,
                    "denied", 1, "activity unavailable");
            return;
        }
        Activity activity = JMBase.getActivity();
        // Recorded before requestPermissions, so onPermissionResult finds it even if the result
        // comes back quickly. It is cleared again if the call throws, so later requests are not
        // blocked.
        sPending = new Pending(permission, source, fromModule);
        try {
            activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        } catch (Throwable t) {
            JMLog.e(TAG, "requestPermissions failed: " + t.getMessage());
            sPending = null;
            route(source, fromModule, "request", permission,
                    "denied", 1, "request failed: " + t.getMessage());
        }
    }

    /** 派发回执。source=SOURCE_BUS 走 postInner；SOURCE_GAME 走 PermissionCallback。 */
    private void route(int source, String fromModule, String method, String permission, String status) {
        // code and msg are derived from status. For example, "granted" gives 0 and "", and
        // "permanently_denied" gives 1 and "permission permanently_denied".
        route(source, fromModule, method, permission, status,
                "granted".equals(status) ? 0 : 1,
                "granted".equals(status) ? "" : "permission " + status);
    }

    /** 统一回执路由（含真实 code/msg），便于异常/错误回调携带可读原因。 */
    private void route(int source, String fromModule, String method, String permission,
                       String status, int code, String msg) {
        if (source == SOURCE_BUS) {
            // Any method other than "request" is sent as check_result. Modules receive only
            // permission and status; code and msg are not passed on.
            String action = "request".equals(method)
                    ? "request_result" : "check_result";
            postInner(fromModule, action, buildMap(permission, status));
        } else {
            final JSONObject obj = buildData(permission, status);
            // obj is built before the lambda so the callback captures a finished payload, and the
            // call is made on the UI thread instead of the caller's thread.
            ThreadUtil.runOnUI(() ->
                            PermissionCallback.getInstance().permissionCallback(method, code, msg, obj),
                    0L);
        }
    }

    private static String getString(Map<String, Object> data, String key) {
        if (data == null) {
            return "";
        }
        Object v = data.get(key);
        return v instanceof String ? (String) v : "";
    }

    private static JSONObject buildData(String permission, String status) {
        JSONObject obj = new JSONObject();
        try {
            // A null permission is stored as "", so both keys are present. A JSONException is
            // swallowed and the object is returned as built so far.
            obj.put("permission", permission == null ? "" : permission);
            obj.put("status", status);
        } catch (JSONException ignore) {
        }
        return obj;
    }

    private static Map<String, Object> buildMap(String permission, String status) {
        Map<String, Object> map = new HashMap<>();
        // Same shape as buildData, as a map for postInner.
        map.put("permission", permission == null ? "" : permission);
        map.put("status", status);
        return map;
    }

    /** 一次权限请求在途时登记来源，供 {@link #onPermissionResult} 派发回执。 */
    private static final class Pending {
        /**
         * Set once per in-flight request and read by onPermissionResult to route the answer back
         * to the caller that asked.
         */
        final String permission;
        final int source;
        final String fromModule;

        Pending(String permission, int source, String fromModule) {
            this.permission = permission;
            this.source = source;
            this.fromModule = fromModule;
        }
    }

    @Override
    public String getPermissionName() {
        return PLATFORM_NAME;
    }

    @Override
    public String getPermissionVersion() {
        return "1.1.0";
    }
}
