/*
 * Implements a browser-based cashier payment channel. pay() records a start event and hands off to
 * createOrder, which builds the request through PlatformInternal. When the order succeeds,
 * createOrder takes the cashier transaction URL, opens it in an external browser and shows
 * CashierPayTipDialog. launchCashierPay starts the same browser-and-dialog step from an order that
 * already exists. Each entry point first runs resetSession, which reports an unfinished previous
 * session as code 3 before clearing pendingOrderId, pendingPayParams and the dialog.
 * firePayCallback (code 1002) and fireUnknownCallback (code 3) share payCallbackFired, so at most
 * one payCallback goes out per session, and mSessionSeq lets createOrder responses from a replaced
 * session be dropped.
 */
package com.calteren.platform.cashierpay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.Base.JMBaseConfig;
import com.calteren.cyrino.module.platform.PlatformCallback;
import com.calteren.cyrino.module.platform.PlatformInternal;
import com.calteren.cyrino.module.platform.PlatformTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * PlatformCashierPay
 *
 * <p>收银台支付平台实现（对应 platform name = "cashier"）。</p>
 *
 * <p>特点：</p>
 * <ul>
 *   <li>SDK 内部通过 PlatformInternal.createOrder 调用创单接口（url 优先取 PlatformInternal 提供的，其次 attach Config 的 order_create_url）</li>
 *   <li>从创单响应取 cashier.transaction_url，通过浏览器打开</li>
 *   <li>弹"支付提示"(TipDialog)等待用户点击"接受"按钮</li>
 *   <li>点击后 fire-and-forget 回调上游 {@code code=3}，即使未真正支付完成也触发</li>
 * </ul>
 */
public class PlatformCashierPay extends PlatformTemplate {

    private static final String TAG = "PlatformCashierPay";

    /**
     * This is the context captured in attachBaseContext; openBrowser returns false while it is
     * still null.
     */
    private Context mContext;
    /**
     * This holds the single dialog kept for the current session: showTipDialog replaces it, and
     * dismissTipDialog closes it and sets it to null.
     */
    private CashierPayTipDialog mTipDialog;

    /** attach 阶段从 Config 中提取的 order_create_url；作为创单 URL 的 fallback。 */
    private String orderCreateUrl;

    // ---- 会话状态（每次 pay 调用前 resetSession 清空） ----
    private String pendingOrderId;
    /**
     * resetSession clears it with pendingOrderId; createOrder and launchCashierPay set it.
     */
    private Map<String, Object> pendingPayParams;

    /** payCallback 是否已Fire，防止重复上报。*/
    private boolean payCallbackFired = false;

    /**
     * 创单会话序号：每次 {@link #createOrder} 调用时 +1，异步回调来时比对，
     * 不一致说明已被新会话取代，需要丢弃这次回调的所有副作用。
     */
    private int mSessionSeq = 0;

    // ==================== PlatformTemplate 模板方法实现 ====================

    @Override
    public String getPlatformName() {
        return "cashier";
    }

    @Override
    public String getPlatformVersion() {
        return "1.3.0";
    }

    /** 无需初始化。 */
    @Override
    public void init() {
    }

    /** 捕获 base context + 从自身 config 读取 orderCreateUrl。 */
    @Override
    public void attachBaseContext(Context base, String config) {
        // The context is stored before the config is parsed, so the browser can still be launched
        // when the config is malformed.
        this.mContext = base;

        // A null config is parsed as an empty object, which leaves orderCreateUrl empty so that
        // the global-domain fallback below applies.
        String cfg = (config != null) ? config : "{}";
        try {
            // If parsing throws, orderCreateUrl keeps its previous value; on the first attach that
            // value is null, which also triggers the fallback.
            JSONObject c = new JSONObject(cfg);
            orderCreateUrl = c.optString("order_create_url", "");
        } catch (Exception e) {
            JMLog.e(TAG, "attachBaseContext: parse config failed, " + e.getMessage());
        }

        // 未显式配置 order_create_url 时，从 JMBase 全局配置取 ou_service.domain 拼一个默认值
        if (TextUtils.isEmpty(orderCreateUrl)) {
            String domain = JMBaseConfig.getInstance().getServerConfig("ou_service").domain;
            if (!TextUtils.isEmpty(domain)) {
                orderCreateUrl = "https://" + domain + "/sdk/unified-order-create";
            }
        }

        JMLog.i(TAG, "attachBaseContext OK, orderCreateUrl=" + orderCreateUrl);
    }

    // ==================== PlatformTemplate abstract 方法实现 ====================

    /**
     * {@inheritDoc}
     *
     * <p>收银台渠道不支持商品列表，直接回调 code=1003。</p>
     */
    @Override
    public void getProductList(Map<String, Object> product) {
        JMLog.w(TAG, "getProductList not supported by cashier pay");
        // This replies at once with code 1003 and an empty list, so callers still get a callback
        // even though the product map is ignored.
        PlatformCallback.getInstance().getProductListCallback(
                1003, "not supported by cashier", new ArrayList<>());
    }

    /**
     * {@inheritDoc}
     *
     * <p>复用 PlatformInternal.buildCreateOrderBody 装配请求体，补上 pay_entry_mode 后交给
     * PlatformInternal.createOrder 创单。
     * 回调拿到创单响应后取 cashier.transaction_url → openBrowser → 显示 TipDialog，
     * 等待用户点击「接受」后 fire-and-forget code=3。</p>
     */
    @Override
    public void createOrder(Map<String, Object> pay) {
        // 先清理上一会话，再递增会话序号，让上一会话的 in-flight createOrder 回调失效
        resetSession();
        // This runs after resetSession, so any code-3 report for the previous session happens
        // before beginPaySession.
        PlatformInternal.getInstance().beginPaySession();

        // Storing the params before the request lets amountOf report the amount in any callback,
        // and lets a later resetSession treat this in-flight order as unfinished.
        this.pendingPayParams = pay;
        this.payCallbackFired = false;
        // The sequence number is captured for this request; any later createOrder or
        // launchCashierPay increments mSessionSeq, so a response for seq 3 that arrives after seq
        // 4 has started is dropped.
        final int seq = ++mSessionSeq;

        // 创单 URL：优先读 PlatformInternal 提供的，其次 attach 阶段得到的 orderCreateUrl
        String createUrl = PlatformInternal.getInstance().getCreateOrderUrl();
        // An empty URL from PlatformInternal falls back to the attach-time value; if both are
        // empty, createUrl stays empty.
        if (TextUtils.isEmpty(createUrl)) {
            createUrl = orderCreateUrl;
        }
        if (TextUtils.isEmpty(createUrl) && !TextUtils.isEmpty(orderCreateUrl)) {
            createUrl = orderCreateUrl;
        }

        // 收银台走 H5 网页路径，scene 固定为 "web"
        pay.put("scene", "web");

        // 复用通用的创单 body 装配
        JSONObject body = PlatformInternal.getInstance().buildCreateOrderBody(pay);
        // 收银台不发 pay_type，改发 pay_entry_mode=2
        body.remove("pay_type");
        // JSONObject.put declares a checked JSONException, hence the try; on failure the error is
        // only logged and the body is sent without pay_entry_mode.
        try {
            body.put("pay_entry_mode", 2);
        } catch (Exception e) {
            JMLog.e(TAG, "createOrder: set pay_entry_mode failed, " + e.getMessage());
        }

        // 创单埋点
        Map<String, Object> createOrderParams = new HashMap<>();
        // Only a String product_id is reported; a missing or non-String id becomes an empty string
        // through getStrDefault.
        createOrderParams.put("product_id", getStrDefault(pay, "product_id", ""));
        PlatformInternal.getInstance().trackPayEvent(CashierPayEvents.PAY_ORDER_CREATE, createOrderParams);

        PlatformInternal.getInstance().createOrder(
                createUrl, body, pay,
                new PlatformInternal.CreateOrderCallback() {
                    @Override
                    public void onSuccess(JSONObject data, Map<String, Object> p) {
                        // A response can arrive after a newer session has started; checking the
                        // captured seq keeps a replaced order from firing callbacks or opening the
                        // browser.
                        if (seq != mSessionSeq) {
                            JMLog.w(TAG, "stale createOrder response, ignore (seq=" + seq + ")");
                            return;
                        }

                        String orderId = data.optString("order_id", "");
                        // A missing payment_mode reads as 0, which falls into the unsupported
                        // branch below.
                        int paymentMode = data.optInt("payment_mode", 0);
                        JSONObject cashier = data.optJSONObject("cashier");

                        JMLog.i(TAG, "createOrder success, orderId=" + orderId
                                + " payment_mode=" + paymentMode);

                        // 创单结果埋点
                        trackCreateOrderResult(200, orderId, "success", "");

                        // Only mode 2 is handled here; for example, payment_mode=1 ends the
                        // session with code 1002 after the success event has already been tracked.
                        if (paymentMode != 2) {
                            JMLog.e(TAG, "createOrder: unsupported payment_mode=" + paymentMode);
                            // pendingOrderId is still null at this point, so the finish event
                            // carries an empty order_id.
                            firePayCallback(1002,
                                    "unsupported payment_mode: " + paymentMode, null);
                            return;
                        }

                        if (cashier == null) {
                            JMLog.e(TAG, "createOrder: payment_mode=2 but cashier is null");
                            firePayCallback(1002,
                                    "cashier is null", null);
                            return;
                        }

                        // cashier.order_id 优先，缺失时 fallback 到顶层 orderId
                        String cashierOrderId = cashier.optString("order_id", "");
                        // A non-empty cashier order_id replaces the top-level one, so top-level A
                        // with cashier B gives B, while an empty cashier value keeps A.
                        if (cashierOrderId.length() > 0) {
                            orderId = cashierOrderId;
                        }
                        String transactionUrl = cashier.optString("transaction_url", "");

                        if (TextUtils.isEmpty(transactionUrl)) {
                            JMLog.e(TAG, "createOrder: cashier transaction_url empty");
                            firePayCallback(1002,
                                    "transaction_url empty", null);
                            return;
                        }

                        // The order id is set before openBrowser, so its pay_start event and any
                        // later callback carry this order id.
                        pendingOrderId = orderId;

                        // If the browser cannot be launched, the dialog is never shown and the
                        // session ends with 1002 instead of the unknown result.
                        if (!openBrowser(transactionUrl)) {
                            firePayCallback(1002,
                                    "openBrowser failed", null);
                            return;
                        }
                        // This is reached only after the browser has started; the session then
                        // waits for the user's accept tap to report code 3.
                        showTipDialog();
                    }

                    @Override
                    public void onFailure(String msg) {
                        // This applies the same stale-session check as onSuccess, so a failure
                        // from a replaced session is neither tracked nor reported.
                        if (seq != mSessionSeq) {
                            JMLog.w(TAG, "stale createOrder failure, ignore (seq=" + seq + ")");
                            return;
                        }
                        JMLog.e(TAG, "createOrder failed: " + msg);
                        // safe() turns a null message into an empty fail_reason, while payCallback
                        // below still receives the raw msg.
                        trackCreateOrderResult(-1, "", "fail", safe(msg));
                        firePayCallback(1002, msg, null);
                    }
                });
    }

    /** 用默认浏览器打开收银台 H5 页面。失败时返回 false，由调用方决定回调哪个 code */
    private boolean openBrowser(String transactionUrl) {
        // Both guard cases return false without tracking pay_start; callers then fire 1002.
        if (mContext == null) {
            JMLog.e(TAG, "openBrowser: context is null");
            return false;
        }
        if (TextUtils.isEmpty(transactionUrl)) {
            JMLog.e(TAG, "openBrowser: url is empty");
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(transactionUrl));
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, so adding the flag lets any attached context work.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws when no app can handle the URL, and the catch turns that into
            // false, so pay_start is tracked only after a successful launch.
            mContext.startActivity(intent);
            // 拉起浏览器成功后上报 pay_start
            Map<String, Object> startParams = new HashMap<>();
            String orderId = pendingOrderId;
            startParams.put("order_id", orderId == null ? "" : orderId);
            startParams.put("pay_method", "cashier");
            startParams.put("pay_channel", "cashier");
            startParams.put("pay_type", "cashier");
            PlatformInternal.getInstance().trackPayEvent(CashierPayEvents.PAY_START, startParams);

            return true;
        } catch (Exception e) {
            JMLog.e(TAG, "openBrowser failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 显示收银台支付提示弹窗。
     *
     * <p>用户点击「接受」按钮立即触发 {@link #fireUnknownCallback()}，
     * 不依赖支付结果。无可用 Activity 时直接触发 {@link #fireUnknownCallback()}。</p>
     */
    private void showTipDialog() {
        // 若上一轮 TipDialog 还没 dismiss 就走到这里，先 dismiss 再重建
        if (mTipDialog != null) {
            try {
                if (mTipDialog.isShowing()) {
                    mTipDialog.dismiss();
                }
            } catch (Exception e) {
                JMLog.w(TAG, "[showTipDialog] dismiss previous tip dialog failed: " + e.getMessage());
            }
            // The reference is cleared even if dismiss threw, so the old instance is never shown
            // again.
            mTipDialog = null;
        }
        // A dialog needs an Activity window to attach to; without one, the session is ended at
        // once as unknown instead of being left waiting.
        if (JMBase.getActivity() == null) {
            JMLog.e(TAG, "showTipDialog: activity is null");
            fireUnknownCallback();
            return;
        }
        mTipDialog = new CashierPayTipDialog(JMBase.getActivity());
        // The dialog dismisses itself before calling this, so the dismissTipDialog inside
        // fireUnknownCallback only clears the reference.
        mTipDialog.setOnConfirmListener(() -> {
            JMLog.i(TAG, "tip dialog confirmed");
            fireUnknownCallback();
        });
        mTipDialog.show();
    }

    /**
     * 单步支付入口：上报 {@code game_pay_start} 后转到 {@link #createOrder}。
     * 参数为 null 时直接回调失败。
     */
    @Override
    public void pay(Map<String, Object> pay) {
        // An earlier unfinished session is reported as code 3 here; the reset that createOrder
        // repeats then finds no pending state and fires nothing.
        resetSession();
        PlatformInternal.getInstance().beginPaySession();
        // Resetting the flag here keeps the null-params failure below from being suppressed by a
        // flag left over from the previous session.
        this.payCallbackFired = false;

        if (pay == null) {
            JMLog.e(TAG, "pay: params is null");
            // pendingPayParams is null after the reset, so the finish event reports amount 0.0 and
            // an empty order_id.
            firePayCallback(1002, "pay params is null", null);
            return;
        }

        // 上报游戏侧发起支付的商品信息
        Map<String, Object> startParams = new HashMap<>();
        startParams.put("product_id", getStrDefault(pay, "product_id", ""));
        startParams.put("product_name", getStrDefault(pay, "product_name", ""));
        // amountOf reads amount only as a String: "6.99" gives 6.99, while a numeric 6.99 or "abc"
        // gives 0.0.
        startParams.put("price", amountOf(pay));
        startParams.put("currency", getStrDefault(pay, "currency", ""));
        PlatformInternal.getInstance().trackPayEvent(CashierPayEvents.GAME_PAY_START, startParams);

        // The same map is passed on, and createOrder adds scene=web to it.
        createOrder(pay);
    }

    /**
     * 用已有的收银台 info 直接拉起浏览器 + 提示弹窗，不再走创单。
     *
     * @param info   收银台 info JSON（含 order_id / transaction_url）
     * @param params 透传的业务侧 pay params（用于回调上报 amount）
     */
    @Override
    public void launchCashierPay(final JSONObject info, final Map<String, Object> params) {
        // The pay session was begun by the caller before it created the order.
        resetSession();
        // The new value is not captured, so any createOrder response still in flight no longer
        // matches mSessionSeq and is dropped.
        mSessionSeq++;
        this.pendingPayParams = params;
        this.payCallbackFired = false;

        // info is dereferenced directly, so it must not be null; an absent order_id becomes an
        // empty string.
        String orderId = info.optString("order_id", "");
        String transactionUrl = info.optString("transaction_url", "");

        if (TextUtils.isEmpty(transactionUrl)) {
            JMLog.e(TAG, "launchCashierPay: transaction_url empty");
            // The caller created the order, but without a URL this session ends with 1002 rather
            // than code 3.
            firePayCallback(1002, "cashier transaction_url empty", null);
            return;
        }

        pendingOrderId = orderId;
        JMLog.i(TAG, "launchCashierPay: orderId=" + orderId + " url=" + transactionUrl);

        if (!openBrowser(transactionUrl)) {
            firePayCallback(1002, "openBrowser failed", null);
            return;
        }
        showTipDialog();
    }

    /**
     * 重置本次会话状态并关闭可能残留的 TipDialog。
     *
     * <p>上一会话未 fire payCallback 时，先补 {@link #fireUnknownCallback} 兜底，
     * 确保走过支付链路的会话都有回调。</p>
     */
    private void resetSession() {
        try {
            // A session counts as started once either pending field is set; for example, a
            // createOrder still waiting for its response has params but no order id and is
            // reported as code 3.
            if (!payCallbackFired && (pendingOrderId != null || pendingPayParams != null)) {
                JMLog.w(TAG, "resetSession: previous session not fired, fire unknown first"
                        + (pendingOrderId == null ? " (in-flight createOrder)" : ""));
                fireUnknownCallback();
            }
        } catch (Exception e) {
            JMLog.e(TAG, "resetSession: pre-fire unknown failed: " + e.getMessage());
        } finally {
            // 无论 try 是否抛异常都要关闭弹窗并清空订单号
            dismissTipDialog();
            // Cleared only after fireUnknownCallback has used them for its event and payload.
            pendingOrderId = null;
            pendingPayParams = null;
        }
    }

    /**
     * dismiss 并置空 {@link #mTipDialog}。失败吞异常，保证幂等。
     */
    private void dismissTipDialog() {
        if (mTipDialog == null) {
            return;
        }
        try {
            if (mTipDialog.isShowing()) {
                mTipDialog.dismiss();
            }
        } catch (Exception e) {
            JMLog.w(TAG, "[dismissTipDialog] dismiss failed: " + e.getMessage());
        }
        mTipDialog = null;
    }

    /**
     * 统一触发 payCallback。
     * 仅本会话内首次调用生效；重复调用会被忽略并打 warn 日志，防止双重回调。
     */
    private void firePayCallback(int code, String msg, JSONObject data) {
        // The flag is cleared only by createOrder, pay and launchCashierPay, so at most one
        // callback is sent per session.
        if (payCallbackFired) {
            JMLog.w(TAG, "[firePayCallback] skip, already fired");
            return;
        }
        // The flag is set before reporting, so a re-entrant call from the event or the callback is
        // skipped.
        payCallbackFired = true;

        // -- event --
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("code", code);
        eventParams.put("msg", msg);
        String orderId = pendingOrderId;
        eventParams.put("order_id", orderId == null ? "" : orderId);
        // Only code 0 counts as success; every call in this class passes 1002, so these always
        // report fail.
        eventParams.put("result", code == 0 ? "success" : "fail");
        eventParams.put("amount", amountOf(pendingPayParams));
        PlatformInternal.getInstance().trackPayEvent(CashierPayEvents.GAME_PAY_FINISH, eventParams);
        // -- event end --

        JMLog.e(TAG, "[firePayCallback] code=" + code + " msg=" + msg);
        // Every call in this class passes null data, unlike fireUnknownCallback, which sends an
        // object with the order_id.
        PlatformCallback.getInstance().payCallback(code, msg, data);
    }

    /**
     * 触发 code=3 payCallback，并关闭可能仍在显示的 TipDialog。
     */
    private void fireUnknownCallback() {
        // It shares payCallbackFired with firePayCallback, so an error that was already reported
        // blocks the unknown result, and the other way round.
        if (payCallbackFired) {
            JMLog.w(TAG, "[fireUnknownCallback] skip, already fired");
            return;
        }
        payCallbackFired = true;

        // This closes the dialog when reached from resetSession or the no-activity path; after an
        // accept tap the dialog is already dismissed.
        dismissTipDialog();

        // -- event --
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("code", 3);
        String orderId = pendingOrderId;
        eventParams.put("order_id", orderId == null ? "" : orderId);
        eventParams.put("result", "unknown");
        eventParams.put("amount", amountOf(pendingPayParams));
        PlatformInternal.getInstance().trackPayEvent(CashierPayEvents.GAME_PAY_FINISH, eventParams);
        // -- event end --

        JMLog.i(TAG, "[fireUnknownCallback] pay unknown");

        JSONObject payData = new JSONObject();
        try {
            // order_id is added only when it is known, so a session reported while createOrder was
            // still in flight sends an empty object.
            if (pendingOrderId != null) {
                payData.put("order_id", pendingOrderId);
            }
        } catch (Exception ignored) {
        }

        PlatformCallback.getInstance().payCallback(3, "pay unknown", payData);
    }

    // ==================== 创单结果埋点助手 ====================

    /** 创单结果埋点：订单号 / 结果 / 失败原因 */
    private void trackCreateOrderResult(int code, String orderId, String result, String failReason) {
        // Each non-stale createOrder response records one result: code 200 with the order id, or
        // -1 with an empty id and the failure text.
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("order_id", orderId);
        params.put("result", result);
        params.put("fail_reason", failReason);
        PlatformInternal.getInstance().trackPayEvent(CashierPayEvents.PAY_ORDER_CREATE_RESULT, params);
    }

    // ==================== 工具方法 ====================

    private String getStr(Map<String, Object> map, String key) {
        if (map == null) {
            return null;
        }
        Object v = map.get(key);
        // Values that are not Strings, such as Integer 5, yield null, which getStrDefault maps to
        // its default.
        return (v instanceof String) ? (String) v : null;
    }

    private String getStrDefault(Map<String, Object> map, String key, String defaultValue) {
        String v = getStr(map, key);
        return v != null ? v : defaultValue;
    }

    @SuppressWarnings("unused")
    private int getIntValue(Map<String, Object> map, String key, Object defaultValue) {
        // The default applies when the map is null or the key is missing or null; 12.9 gives 12,
        // "42" gives 42, and "4x" or a Boolean gives 0.
        Object v = map != null ? map.get(key) : null;
        Object target = v != null ? v : defaultValue;
        if (target instanceof Number) {
            return ((Number) target).intValue();
        }
        if (target instanceof String) {
            try {
                return Integer.parseInt((String) target);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** 从 pay params 读字符串 amount，失败返回 0 */
    private double amountOf(Map<String, Object> params) {
        // Null params, as found after resetSession, report 0.0.
        if (params == null) return 0.0;
        try {
            return Double.parseDouble(getStrDefault(params, "amount", "0"));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * This keeps tracking fields from receiving a null string.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
