/*
 * Implements the Facebook share channel: shareText and shareImage each validate their input, check
 * that the Facebook app is installed and that the current activity is usable, then build share
 * content and show it through a ShareDialog. One CallbackManager and one dialog live in static
 * fields shared by every call. ensureSdk creates the manager once and rebuilds the dialog whenever
 * the current activity changes. Every outcome, including early rejections, reaches the caller's
 * ShareCallback through notifyResult, and a null callback is simply skipped.
 */
package com.calteren.jm.facebook.share;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.share.ShareCallback;
import com.calteren.jm.share.ShareChannel;

/**
 * Facebook 分享渠道
 */
public final class FacebookShare extends ShareChannel {

    private static final String TAG = "FacebookShare";

    /** Facebook 官方客户端包名，用来判断应用是否安装。 */
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed object.
     */
    private static volatile FacebookShare sInstance;

    /**
     * Stays null until the first share gets through ensureSdk; after that the same manager is
     * reused by every later share.
     */
    private static volatile CallbackManager sCallbackManager;
    private static volatile ShareDialog sShareDialog;
    /** The activity that sShareDialog was built on. */
    private static volatile Activity sShareDialogActivity;

    private FacebookShare() {
    }

    /**
     * The unsynchronized check skips locking once the instance exists; the second check inside the
     * lock stops two racing threads from both constructing one.
     */
    public static FacebookShare getInstance() {
        if (sInstance == null) {
            synchronized (FacebookShare.class) {
                if (sInstance == null) {
                    sInstance = new FacebookShare();
                }
            }
        }
        return sInstance;
    }

    /**
     * 获取 Facebook CallbackManager。
     */
    public static CallbackManager getCallbackManager() {
        // Returns null until a share has reached ensureSdk, so host code that forwards activity
        // results here must allow for null.
        return sCallbackManager;
    }

    @Override
    public String getChannelId() {
        return "facebook";
    }

    @Override
    public String getChannelName() {
        return "Facebook";
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_share_facebook;
    }

    @Override
    public boolean isInstalled() {
        return isFacebookInstalled();
    }

    @Override
    public void shareText(String text, ShareCallback callback) {
        // TextUtils.isEmpty treats both null and "" as empty, so neither reaches the dialog.
        if (TextUtils.isEmpty(text)) {
            JMLog.e(TAG, "[shareText] text is empty");
            notifyResult(callback, false, "text is empty");
            return;
        }
        if (!ensureFacebookInstalled(callback)) {
            return;
        }
        Activity activity = JMBase.getActivity();
        if (!ensureActivity(activity, callback)) {
            return;
        }
        // This runs after the activity check so the dialog is built on the live activity.
        ensureSdk(activity);

        // The text is sent as the link's quote, paired with a fixed content URL.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setQuote(text)
                .setContentUrl(Uri.parse("https://www.studio.example"))
                .build();
        // The callback is built for this call and registered before show, so the dialog's result
        // is reported to this caller's ShareCallback.
        sShareDialog.registerCallback(sCallbackManager, buildFbCallback(callback));
        sShareDialog.show(content);
    }

    @Override
    public void shareImage(Uri imageUri, ShareCallback callback) {
        if (imageUri == null) {
            JMLog.e(TAG, "[shareImage] imageUri is null");
            notifyResult(callback, false, "image uri is null");
            return;
        }
        if (!ensureFacebookInstalled(callback)) {
            return;
        }
        Activity activity = JMBase.getActivity();
        if (!ensureActivity(activity, callback)) {
            return;
        }
        ensureSdk(activity);

        // The photo is built from the URI through setImageUrl; no bitmap is loaded here.
        SharePhoto photo = new SharePhoto.Builder()
                .setImageUrl(imageUri)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        sShareDialog.registerCallback(sCallbackManager, buildFbCallback(callback));
        sShareDialog.show(content);
    }

    public boolean isFacebookInstalled() {
        // Asks DevicesUtil about FACEBOOK_PACKAGE, using the current activity from JMBase as the
        // context.
        return DevicesUtil.isInstalled(JMBase.getActivity(), FACEBOOK_PACKAGE);
    }

    /** 初始化 SDK 的 CallbackManager（仅一次），ShareDialog 在当前 Activity 变化时重建。 */
    private void ensureSdk(Activity activity) {
        if (sCallbackManager == null) {
            sCallbackManager = CallbackManager.Factory.create();
        }
        // Compares by reference: if activity A is recreated as B, then B != A, so a new dialog is
        // built on B and remembered. A repeat share on the same activity reuses the existing
        // dialog.
        if (sShareDialog == null || sShareDialogActivity != activity) {
            sShareDialog = new ShareDialog(activity);
            sShareDialogActivity = activity;
        }
    }

    private boolean ensureFacebookInstalled(ShareCallback callback) {
        if (!isFacebookInstalled()) {
            JMLog.e(TAG, "[ensureFacebookInstalled] facebook not installed");
            notifyResult(callback, false, "facebook not installed");
            return false;
        }
        return true;
    }

    private boolean ensureActivity(Activity activity, ShareCallback callback) {
        // A finishing or destroyed activity cannot host the dialog, so it is rejected the same way
        // as null.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            JMLog.e(TAG, "[ensureActivity] activity unavailable");
            notifyResult(callback, false, "sdk not init");
            return false;
        }
        return true;
    }

    /**
     * Maps the three SDK outcomes onto ShareCallback: success gives (true, ""), cancel gives
     * (false, "cancel"), and error gives (false, "share failed"). The SDK's error message is only
     * logged.
     */
    private FacebookCallback<Sharer.Result> buildFbCallback(ShareCallback callback) {
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                JMLog.i(TAG, "[onSuccess] share success, postId=" + result.getPostId());
                notifyResult(callback, true, "");
            }

            @Override
            public void onCancel() {
                JMLog.i(TAG, "[onCancel] share cancelled");
                notifyResult(callback, false, "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                JMLog.e(TAG, "[onError] share error: " + error.getMessage());
                notifyResult(callback, false, "share failed");
            }
        };
    }

    /**
     * A null callback is skipped, so callers may pass none.
     */
    private void notifyResult(ShareCallback callback, boolean succeeded, String error) {
        if (callback != null) {
            callback.onResult(succeeded, error);
        }
    }
}
