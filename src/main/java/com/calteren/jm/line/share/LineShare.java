package com.calteren.jm.line.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.share.ShareCallback;
import com.calteren.jm.share.ShareChannel;

/**
 * LINE 平台分享实现 / LINE Platform Share Implementation
 *
 * <p>通过系统 Intent 调起 LINE App 发送文本或图片。
 * Launches LINE app via system Intent to send text or images.
 *
 * <p>支持文本分享 / Supports text sharing:
 * <pre>
 * LineShare.getInstance().shareText(
 *     "战斗来啦 #JMLBDE",
 *     (success, message) -&gt; {
 *         if (success) { /* 成功 / success * / }
 *         else JMLog.e(TAG, "LINE 分享失败 / LINE share failed: " + message);
 *     });
 * </pre>
 *
 * <p>支持图片分享 / Supports image sharing:
 * <pre>
 * Uri uri = Uri.parse("file:///sdcard/image.png");
 * LineShare.getInstance().shareImage(uri, (success, message) -&gt; {
 *     if (success) { /* 成功 / success * / }
 *     else JMLog.e(TAG, "LINE 分享失败 / LINE share failed: " + message);
 * });
 * </pre>
 */
public final class LineShare extends ShareChannel {

    private static final String TAG = "LineShare";
    /**
     * Package name used both for the install check and to pin share intents to LINE.
     */
    public static final String LINE_PACKAGE = "jp.naver.line.android";

    /**
     * LINE 平台回调 / LINE Platform Callback
     */
    public interface LineShareCallback {
        /**
         * 分享结果回调 / Share Result Callback
         * @param success 是否成功 / Whether succeeded
         * @param message 错误信息 / Error message (empty on success)
         */
        void onResult(boolean success, String message);
    }

    /**
     * Volatile is required for the double-checked locking below, so another thread never sees a
     * partly built instance.
     */
    private static volatile LineShare sInstance;

    private LineShare() {
    }

    /**
     * 获取单例实例 / Get Singleton Instance
     */
    @NonNull
    public static LineShare getInstance() {
        if (sInstance == null) {
            synchronized (LineShare.class) {
                // Checked again under the lock because two threads can both pass the first null
                // check.
                if (sInstance == null) {
                    sInstance = new LineShare();
                }
            }
        }
        return sInstance;
    }

    @NonNull
    @Override
    public String getChannelId() {
        return "line";
    }

    @NonNull
    @Override
    public String getChannelName() {
        return "Line";
    }

    @DrawableRes
    @Override
    public int getIconRes() {
        return R.drawable.ic_share_line;
    }

    @Override
    public boolean isInstalled() {
        return isLineInstalled();
    }

    /* ==================== shareText ==================== */

    /**
     * 分享文本到 LINE / Share Text to LINE
     * 调起 LINE 原生分享界面，由用户选择对话。
     * Opens LINE's native share UI, user selects conversation.
     *
     * @param text 分享文本（可包含 Hashtag 等） / Share text (may include hashtags)
     * @param callback 分享结果回调 / Share result callback
     */
    @Override
    public void shareText(@NonNull String text, @Nullable ShareCallback callback) {
        // 包装 ShareCallback 为 LineShareCallback 形式（内部复用）
        LineShareCallback internalCallback = (success, message) -> {
            if (callback != null) {
                callback.onResult(success, message);
            }
        };

        // TextUtils.isEmpty treats both null and "" as empty. This runs before the install check,
        // so empty text reports "text is empty" even when LINE is missing.
        if (TextUtils.isEmpty(text)) {
            JMLog.e(TAG, "[shareText] text is empty");
            notifyResult(internalCallback, false, "text is empty");
            return;
        }

        if (!ensureLineInstalled(internalCallback)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Pinning the package means no chooser is shown. If LINE cannot handle the intent,
        // startActivity throws and launch reports "share failed".
        intent.setPackage(LINE_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        launch(intent, internalCallback);
    }

    /* ==================== shareImage ==================== */

    /**
     * 分享图片到 LINE / Share Image to LINE
     * 调起 LINE 原生分享界面，由用户选择对话。
     * Opens LINE's native share UI, user selects conversation.
     *
     * @param imageUri 图片 Uri / Image Uri
     * @param callback 分享结果回调 / Share result callback
     */
    @Override
    public void shareImage(@NonNull Uri imageUri, @Nullable ShareCallback callback) {
        // 包装 ShareCallback 为 LineShareCallback 形式（内部复用）
        LineShareCallback internalCallback = (success, message) -> {
            if (callback != null) {
                callback.onResult(success, message);
            }
        };

        // The parameter is @NonNull, but Java callers can still pass null, so it is checked at
        // runtime.
        if (imageUri == null) {
            JMLog.e(TAG, "[shareImage] imageUri is null");
            notifyResult(internalCallback, false, "image uri is null");
            return;
        }

        if (!ensureLineInstalled(internalCallback)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(LINE_PACKAGE);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Gives LINE temporary read access when the Uri is a content Uri owned by this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        launch(intent, internalCallback);
    }

    /* ==================== Helpers ==================== */

    /**
     * 检测 Line App 是否安装 / Check if LINE is installed
     */
    public boolean isLineInstalled() {
        return DevicesUtil.isInstalled(JMBase.getActivity(), LINE_PACKAGE);
    }

    private boolean ensureLineInstalled(@NonNull LineShareCallback callback) {
        if (!isLineInstalled()) {
            JMLog.e(TAG, "[ensureLineInstalled] line not installed");
            notifyResult(callback, false, "line not installed");
            return false;
        }
        return true;
    }

    private void launch(@NonNull Intent intent, @NonNull LineShareCallback callback) {
        Activity activity = JMBase.getActivity();
        // With no current activity the share cannot start, and it is reported as "sdk not init".
        if (activity == null) {
            JMLog.e(TAG, "[launch] activity is null");
            notifyResult(callback, false, "sdk not init");
            return;
        }

        try {
            activity.startActivity(intent);
            // Success means LINE was opened, not that the user sent anything. Cancelling inside
            // LINE still counts as success.
            notifyResult(callback, true, "");
        } catch (Exception ex) {
            JMLog.e(TAG, "[launch] startActivity error: " + ex.getMessage());
            notifyResult(callback, false, "share failed");
        }
    }

    private void notifyResult(@NonNull LineShareCallback callback, boolean success, String message) {
        if (callback != null) {
            callback.onResult(success, message);
        }
    }
}
