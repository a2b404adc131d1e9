/*
 * Connects a WebView file request to the system content picker. open stores the WebView's callback
 * and starts the picker; the host Activity must forward onActivityResult to onResult. onResult
 * turns the returned Intent into a URI array, delivers it once and drops the callback, while
 * cancel delivers null instead.
 */
package com.calteren.jm.base.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.calteren.jm.base.utils.JMLog;

/**
 * WebView 文件选择器工具类
 * 仅支持 startActivity (即: 只能通过 Activity 启动、Service 不行)
 */
public final class JMWebFileChooser {
    public static final int REQUEST_CODE = 2333;
    private static final String TAG = "JMWebFileChooser";

    /**
     * Holds one pending request, cleared after each delivery, so a later result with the same
     * request code is ignored.
     */
    private ValueCallback<Uri[]> mCallback;

    /**
     * 打开文件选择器
     * @param activity 当前 Activity
     * @param callback WebView 回调
     * @return true: 成功打开
     */
    public boolean open(Activity activity, ValueCallback<Uri[]> callback) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            JMLog.e(TAG, "open: activity is invalid, skip");
            return false;
        }
        mCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // The result comes back in the Activity's onActivityResult under REQUEST_CODE, which is
        // why only an Activity can start the picker.
        activity.startActivityForResult(Intent.createChooser(intent, "File Browser"), REQUEST_CODE);
        return true;
    }

    /** 处理系统选择器返回结果, 需在 onActivityResult 中转发到此方法 */
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || mCallback == null) return;
        // A canceled or empty result gives the callback an empty array, not null.
        Uri[] results = new Uri[]{};
        if (resultCode == Activity.RESULT_OK && data != null) {
            // 单选时 getClipData 可能是 null，此时用 getData
            ClipData clipData = data.getClipData();
            // Multi-select results arrive as ClipData: three chosen files give an array of three
            // URIs in ClipData order.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }
        try {
            mCallback.onReceiveValue(results);
        } catch (Exception e) {
            JMLog.e(TAG, "onResult onReceiveValue error: " + e.getMessage());
        }
        mCallback = null;
    }

    /** 用户取消选择 → 通知 WebView */
    public void cancel() {
        if (mCallback != null) {
            // null here, unlike the empty array in onResult; exceptions thrown by the callback are
            // ignored.
            try { mCallback.onReceiveValue(null); } catch (Exception ignored) {}
            mCallback = null;
        }
    }
}
