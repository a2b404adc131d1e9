/*
 * Shares an image or a text straight into one chosen messaging or social app, picked by an integer
 * channel constant. Each public entry validates its input and resolves the channel to the first
 * installed package from a fixed list. It then hands off to a private sender, which builds an
 * ACTION_SEND intent bound to that package and starts it from the activity held by JMBase.
 * Outcomes are reported through notify, synchronously on the calling thread.
 */
package com.calteren.jm.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 海外分享对外统一入口。
 * <p>
 * 使用方只需按 {@link #CHANNEL_INSTAGRAM}、
 * {@link #CHANNEL_TELEGRAM}、{@link #CHANNEL_WHATSAPP}、{@link #CHANNEL_LINE}、
 * {@link #CHANNEL_TIKTOK} 常量指定目标平台即可；本类按频道查找已安装的目标应用并发起分享。
 * <p>
 * 回调说明：onResult(true, "") 表示已发起分享；onResult(false, msg) 表示失败原因。
 */
public final class SeaShareManager {

    private static final String TAG = "SeaShareManager";

    /**
     * 分享频道：Instagram
     */
    public static final int CHANNEL_INSTAGRAM = 1;

    /**
     * 分享频道：Telegram
     */
    public static final int CHANNEL_TELEGRAM = 2;

    /**
     * 分享频道：WhatsApp
     */
    public static final int CHANNEL_WHATSAPP = 3;

    /**
     * 分享频道：Line
     */
    public static final int CHANNEL_LINE = 4;

    /**
     * 分享频道：TikTok
     */
    public static final int CHANNEL_TIKTOK = 5;

    private SeaShareManager() {
    }

    /**
     * 图片分享接口
     *
     * @param channel       分享的频道
     * @param imgBase64     要分享图片的base64字节（不含“data:image/png;base64,”前缀）
     * @param seaShareCallback 回调处理
     */
    public static void shareImg(int channel, String imgBase64, SeaShareCallback seaShareCallback) {
        // Null and empty strings are rejected here so the decoder is never called on them.
        if (TextUtils.isEmpty(imgBase64)) {
            JMLog.e(TAG, "shareImg: imgBase64 is empty, channel=" + channel);
            notify(seaShareCallback, false, "imgData is empty");
            return;
        }
        // base64 -> byte[]
        byte[] imgData;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is turned
            // into a failure callback instead of propagating.
            imgData = Base64.decode(imgBase64, Base64.DEFAULT);
        } catch (Exception e) {
            JMLog.e(TAG, "shareImg: base64 decode error: " + e.getMessage());
            notify(seaShareCallback, false, "imgData decode error");
            return;
        }
        // The package is resolved only after decoding succeeds, so a bad payload reports a decode
        // error even when the app is missing.
        String pkg = resolveInstalledPackage(channel);
        if (pkg == null) {
            JMLog.e(TAG, "shareImg: target app not installed, channel=" + channel);
            notify(seaShareCallback, false, "target app not installed");
            return;
        }
        shareImg2App(pkg, imgData, seaShareCallback);
    }

    /**
     * 文本内容分享接口
     *
     * @param channel          分享的频道
     * @param text             要分享的文本内容
     * @param seaShareCallback 回调处理
     */
    public static void shareText(int channel, String text, SeaShareCallback seaShareCallback) {
        if (TextUtils.isEmpty(text)) {
            JMLog.e(TAG, "shareText: text is empty, channel=" + channel);
            notify(seaShareCallback, false, "text is empty");
            return;
        }
        String pkg = resolveInstalledPackage(channel);
        if (pkg == null) {
            JMLog.e(TAG, "shareText: target app not installed, channel=" + channel);
            notify(seaShareCallback, false, "target app not installed");
            return;
        }
        shareText2App(pkg, text, seaShareCallback);
    }

    /**
     * 按 channel 取首个已安装的包名；频道未知或均未安装时返回 null。
     */
    private static String resolveInstalledPackage(int channel) {
        // Packages are tried in array order, so for CHANNEL_TELEGRAM with both apps present the
        // first entry, org.telegram.messenger, is chosen.
        String[] packages = packagesOf(channel);
        if (packages == null) {
            return null;
        }
        Activity activity = JMBase.getActivity();
        for (String pkg : packages) {
            if (DevicesUtil.isInstalled(activity, pkg)) {
                return pkg;
            }
        }
        return null;
    }

    /**
     * Maps a channel constant to its candidate package names, main app first, then alternates; any
     * other value, such as 0 or 6, is logged and yields null.
     */
    private static String[] packagesOf(int channel) {
        switch (channel) {
            case CHANNEL_INSTAGRAM:
                return new String[]{"com.instagram.android"};
            case CHANNEL_TELEGRAM:
                return new String[]{"org.telegram.messenger", "org.telegram.messenger.web"};
            case CHANNEL_WHATSAPP:
                return new String[]{"com.whatsapp", "com.whatsapp.w4b"};
            case CHANNEL_LINE:
                return new String[]{"jp.naver.line.android"};
            case CHANNEL_TIKTOK:
                return new String[]{"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};
            default:
                JMLog.e(TAG, "packagesOf: unknown channel=" + channel);
                return null;
        }
    }

    /**
     * 向目标平台分享文本
     */
    private static void shareText2App(String pkg, String text, SeaShareCallback callback) {
        Activity activity = JMBase.getActivity();
        if (activity == null) {
            JMLog.e(TAG, "shareText2App: activity is null");
            notify(callback, false, "sdk not init");
            return;
        }
        // setPackage limits the intent to the resolved app, so no other app is offered; success
        // below means only that the activity started, not that the user finished sharing.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(pkg);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(intent);
            notify(callback, true, "");
        } catch (Exception e) {
            JMLog.e(TAG, "shareText2App error: " + e.getMessage());
            notify(callback, false, "share failed");
        }
    }

    /**
     * 向目标平台分享图片
     */
    private static void shareImg2App(String pkg, byte[] data, SeaShareCallback callback) {
        Activity activity = JMBase.getActivity();
        if (activity == null) {
            JMLog.e(TAG, "shareImg2App: activity is null");
            notify(callback, false, "sdk not init");
            return;
        }
        // The timestamp is formatted to the second in the default locale, giving a name of the
        // form IMG_yyyy-MM-dd_HHmmss.jpg; the .jpg suffix is used whatever format the decoded
        // bytes are.
        String fileName = "IMG_"
                + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault()).format(new Date())
                + ".jpg";
        // The bytes are written to a cache file and exposed as a uri, because the share intent
        // carries a uri the target app reads rather than raw bytes.
        Uri imgUri = DevicesUtil.saveFileToExtCache(activity, fileName, data);
        if (imgUri == null) {
            JMLog.e(TAG, "shareImg2App: save image error");
            notify(callback, false, "save image error");
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.setPackage(pkg);
        share.putExtra(Intent.EXTRA_STREAM, imgUri);
        // Without this read grant the target app could not open the uri written above.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The intent is wrapped in a chooser titled Share to, while setPackage still restricts
            // it to the resolved app.
            activity.startActivity(Intent.createChooser(share, "Share to"));
            notify(callback, true, "");
        } catch (Exception e) {
            JMLog.e(TAG, "shareImg2App error: " + e.getMessage());
            notify(callback, false, "share failed");
        }
    }

    /**
     * A null callback is allowed and simply skipped; the callback runs on whatever thread called
     * the public method.
     */
    private static void notify(SeaShareCallback callback, boolean success, String msg) {
        if (callback != null) {
            callback.onResult(success, msg);
        }
    }

    public interface SeaShareCallback {
        void onResult(boolean success, String msg);
    }
}
