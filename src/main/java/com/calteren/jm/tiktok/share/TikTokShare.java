/*
 * Share channel that sends text or an image straight to an installed TikTok app. Each share method
 * wraps the caller's ShareCallback, rejects empty input, and picks the first installed package
 * from TIKTOK_PACKAGES. It then builds an ACTION_SEND intent pinned to that package and starts it
 * from the activity registered in JMBase. Every failure path logs an error and reports false with
 * a short message through the callback.
 */
package com.calteren.jm.tiktok.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.share.ShareCallback;
import com.calteren.jm.share.ShareChannel;

/**
 * TikTok 分享渠道实现。
 *
 * <p>通过 ACTION_SEND 直接调起已安装的 TikTok；callback 的成功仅代表"已尝试唤起"。</p>
 *
 * <p>图片分享需要对外可读 Uri，调起时会附带读取授权。</p>
 */
public final class TikTokShare extends ShareChannel {

    /**
     * TikTok 分享结果回调
     */
    public interface TikTokShareCallback {
        /**
         * @param success true=已尝试唤起 TikTok 分享面板；false=未能唤起
         * @param message 错误信息（失败时不为空）
         */
        void onResult(boolean success, String message);
    }

    private static final String TAG = "TikTokShare";

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile TikTokShare sInstance;

    /** TikTok 候选包名（优先 musically，其次 trill） */
    public static final String[] TIKTOK_PACKAGES = {
        "com.zhiliaoapp.musically",
        "com.ss.android.ugc.trill",
    };

    private TikTokShare() {
    }

    public static TikTokShare getInstance() {
        if (sInstance == null) {
            synchronized (TikTokShare.class) {
                if (sInstance == null) {
                    sInstance = new TikTokShare();
                }
            }
        }
        return sInstance;
    }

    // ── ShareChannel 协议实现 ─────────────────────────────────────

    @Override
    public String getChannelId() {
        return "tiktok";
    }

    @Override
    public String getChannelName() {
        return "TikTok";
    }

    @Override
    public int getIconRes() {
        // Resource id of the icon shown for this channel in share UIs.
        return R.drawable.ic_share_tiktok;
    }

    @Override
    public boolean isInstalled() {
        return isTikTokInstalled();
    }

    @Override
    public void shareText(String text, ShareCallback callback) {
        // Adapts the caller's ShareCallback to the internal callback type; with a null callback,
        // every report becomes a no-op.
        TikTokShareCallback internal = (ok, msg) -> {
            if (callback != null) callback.onResult(ok, msg);
        };
        if (TextUtils.isEmpty(text)) {
            JMLog.e(TAG, "[shareText] text is empty");
            notifyResult(internal, false, "text is empty");
            return;
        }
        String pkg = ensureInstalled(internal);
        // ensureInstalled has already reported the failure, so returning here reports nothing
        // more.
        if (pkg == null) return;
        // setPackage makes this an explicit target with no chooser. If the app has no matching
        // activity, startActivity throws, and launch reports "share failed".
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.setPackage(pkg);
        send.putExtra(Intent.EXTRA_TEXT, text);
        launch(send, internal);
    }

    @Override
    public void shareImage(Uri imageUri, ShareCallback callback) {
        TikTokShareCallback internal = (ok, msg) -> {
            if (callback != null) callback.onResult(ok, msg);
        };
        if (imageUri == null) {
            JMLog.e(TAG, "[shareImage] imageUri is null");
            notifyResult(internal, false, "image uri is null");
            return;
        }
        String pkg = ensureInstalled(internal);
        if (pkg == null) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        send.setPackage(pkg);
        send.putExtra(Intent.EXTRA_STREAM, imageUri);
        // The receiving app gets temporary read access to a content Uri only through this grant;
        // without it, an image the app cannot otherwise read would not open.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launch(send, internal);
    }

    /** 检测设备是否安装了 TikTok（按候选包名枚举） */
    public boolean isTikTokInstalled() {
        return resolveInstalledPackage() != null;
    }

    // ── 内部辅助 ───────────────────────────────────────────────

    /** 解析已安装的 TikTok 包名；未安装返回 null */
    private String resolveInstalledPackage() {
        // The same activity is later used by launch, so both checks rely on JMBase.setActivity
        // having run.
        Activity activity = JMBase.getActivity();
        for (String pkg : TIKTOK_PACKAGES) {
            if (DevicesUtil.isInstalled(activity, pkg)) {
                return pkg;
            }
        }
        return null;
    }

    /** 确保 TikTok 已安装，返回已安装包名；未安装直接 notify + return null */
    private String ensureInstalled(TikTokShareCallback callback) {
        String pkg = resolveInstalledPackage();
        if (pkg == null) {
            JMLog.e(TAG, "[ensureInstalled] tiktok not installed");
            notifyResult(callback, false, "tiktok not installed");
        }
        return pkg;
    }

    /** 启动分享面板 */
    private void launch(Intent send, TikTokShareCallback callback) {
        Activity activity = JMBase.getActivity();
        // JMBase has no activity until JMBase.setActivity runs, as in
        // JMUnityPlayerActivity.onCreate, so a share before that reports "sdk not init".
        if (activity == null) {
            JMLog.e(TAG, "[launch] activity is null");
            notifyResult(callback, false, "sdk not init");
            return;
        }
        try {
            activity.startActivity(send);
            // Success is reported as soon as startActivity returns, before the user does anything
            // in the other app.
            notifyResult(callback, true, "");
        } catch (Exception e) {
            JMLog.e(TAG, "[launch] startActivity error: " + e.getMessage());
            notifyResult(callback, false, "share failed");
        }
    }

    /**
     * Null-safe so that every path can report without checking the callback first.
     */
    private void notifyResult(TikTokShareCallback callback, boolean ok, String message) {
        if (callback != null) callback.onResult(ok, message);
    }
}
