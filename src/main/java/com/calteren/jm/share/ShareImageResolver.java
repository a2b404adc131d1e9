/*
 * Turns an image given as base64 text or as a web address into a file in the external cache and
 * returns its uri, so every share channel receives the same kind of input. The base64 path runs on
 * the caller's thread and returns null on failure. The address path downloads on a worker through
 * ThreadUtil.exec and reports through OnResolveListener on the UI thread. Both paths end in save.
 */
package com.calteren.jm.share;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 图片分享源统一解析 -> 分享用 uri。
 * <p>
 * base64 与 url 两种来源都落到"本地文件 + uri"，供各渠道无差别分享。
 * url 来源在子线程下载，回调切回 UI 线程。
 */
public final class ShareImageResolver {

    private static final String TAG = "ShareImageResolver";

    private ShareImageResolver() {
    }

    /**
     * 解析结果回调；成功带本地文件 uri，可直接给各渠道 shareImage 用。
     */
    public interface OnResolveListener {
        void onResolved(Uri imageUri);

        void onFailed(String msg);
    }

    /**
     * 解析 base64 来源图片为本地文件 uri（同步执行）。
     *
     * @return 本地图片 uri，失败返回 null
     */
    public static Uri resolveBase64(Activity activity, String base64) {
        // A null activity is rejected too, since save needs it to write the file.
        if (activity == null || TextUtils.isEmpty(base64)) {
            JMLog.e(TAG, "resolveBase64: activity or base64 is empty");
            return null;
        }
        byte[] data;
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception e) {
            JMLog.e(TAG, "resolveBase64: base64 decode error: " + e.getMessage());
            return null;
        }
        return save(activity, data);
    }

    /**
     * 异步解析 url 来源图片为本地文件 uri，回调切回 UI 线程。
     */
    public static void resolveUrlAsync(Activity activity, String imageUrl,
                                       OnResolveListener listener) {
        // Without a listener the failure is only logged; with one, it is still delivered on the UI
        // thread, matching the other outcomes.
        if (activity == null || TextUtils.isEmpty(imageUrl) || listener == null) {
            JMLog.e(TAG, "resolveUrlAsync: activity, url or listener is empty");
            if (listener != null) {
                ThreadUtil.runOnUI(() -> listener.onFailed("image url is empty"));
            }
            return;
        }
        ThreadUtil.exec(() -> {
            try {
                byte[] data = download(imageUrl);
                // A 2xx response with an empty body counts as a failure rather than writing an
                // empty file.
                if (data == null || data.length == 0) {
                    ThreadUtil.runOnUI(() -> listener.onFailed("download image empty"));
                    return;
                }
                Uri uri = save(activity, data);
                ThreadUtil.runOnUI(() -> {
                    if (uri != null) {
                        listener.onResolved(uri);
                    } else {
                        listener.onFailed("save image error");
                    }
                });
            } catch (Exception e) {
                // Network errors and non-2xx status codes thrown by download, such as http code:
                // 404, all end here with one generic message.
                JMLog.e(TAG, "resolveUrlAsync: download error: " + e.getMessage());
                ThreadUtil.runOnUI(() -> listener.onFailed("download image error"));
            }
        });
    }

    /**
     * HTTP/HTTPS 下载图片字节。
     */
    private static byte[] download(String imageUrl) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");

            int code = conn.getResponseCode();
            // Only 2xx status codes pass; redirects are followed first, so the final response's
            // code is what is checked here.
            if (code < 200 || code >= 300) {
                throw new Exception("http code: " + code);
            }
            try (InputStream is = conn.getInputStream();
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at end of stream, which stops the loop; the whole body is held
                // in memory.
                while ((len = is.read(buf)) > 0) {
                    bos.write(buf, 0, len);
                }
                return bos.toByteArray();
            }
        } finally {
            // Runs on both success and failure so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 字节落盘为本地图片文件 uri。
     */
    private static Uri save(Activity activity, byte[] data) {
        if (data == null || data.length == 0) {
            JMLog.e(TAG, "save: bytes is empty");
            return null;
        }
        // The millisecond timestamp yields names of the form IMG_<milliseconds>.jpg;
        // Locale.getDefault only affects how the digits are formatted.
        String fileName = String.format(Locale.getDefault(), "IMG_%d.jpg", System.currentTimeMillis());
        return DevicesUtil.saveFileToExtCache(activity, fileName, data);
    }
}
