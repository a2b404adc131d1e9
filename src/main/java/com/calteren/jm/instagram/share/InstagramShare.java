/*
 * Shares text or an image into the Instagram app as one ShareChannel, using an ACTION_SEND intent
 * pinned to Instagram's package. One lazily created instance serves all calls. Each share wraps
 * the caller's ShareCallback, checks its input, then checks that Instagram is installed, then
 * launches. Every exit path reports through the wrapper once. Success means only that
 * startActivity returned without throwing.
 */
package com.calteren.jm.instagram.share;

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
 * Instagram sharing via Intents: targets the Instagram app (pkg {@link #INSTAGRAM_PACKAGE})
 * to share text or an image.
 */
public final class InstagramShare extends ShareChannel {

  private static final String TAG = "InstagramShare";
  public static final String INSTAGRAM_PACKAGE = "com.instagram.android";

  private InstagramShare() {}

  /**
   * Double-checked locking on a volatile field, declared near the end of the class, so only one
   * instance is built even under concurrent first calls.
   */
  public static InstagramShare getInstance() {
    if (sInstance == null) {
      synchronized (InstagramShare.class) {
        if (sInstance == null) {
          sInstance = new InstagramShare();
        }
      }
    }
    return sInstance;
  }

  @Override
  public String getChannelId() {
    return "instagram";
  }

  @Override
  public String getChannelName() {
    return "Instagram";
  }

  @Override
  public int getIconRes() {
    return R.drawable.ic_share_instagram;
  }

  @Override
  public boolean isInstalled() {
    return isInstagramInstalled();
  }

  @Override
  public void shareText(String text, ShareCallback callback) {
    // Adapts the public ShareCallback to the inner callback type used by the helpers. A null
    // caller callback turns every report into a no-op.
    InstagramShareCallback callbackInner =
        (success, message) -> {
          if (callback != null) {
            callback.onResult(success, message);
          }
        };
    // Input is validated before the install check, so empty text reports "text is empty" even when
    // Instagram is absent.
    if (TextUtils.isEmpty(text)) {
      JMLog.e(TAG, "[shareText] text is empty");
      notifyResult(callbackInner, false, "text is empty");
      return;
    }
    if (!ensureInstagramInstalled(callbackInner)) {
      return;
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    // The package pin means only Instagram can receive the intent. If it can't, startActivity
    // throws and launch reports "share failed".
    intent.setPackage(INSTAGRAM_PACKAGE);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    launch(intent, callbackInner);
  }

  @Override
  public void shareImage(Uri imageUri, ShareCallback callback) {
    InstagramShareCallback callbackInner =
        (success, message) -> {
          if (callback != null) {
            callback.onResult(success, message);
          }
        };
    if (imageUri == null) {
      JMLog.e(TAG, "[shareImage] imageUri is null");
      notifyResult(callbackInner, false, "image uri is null");
      return;
    }
    if (!ensureInstagramInstalled(callbackInner)) {
      return;
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("image/*");
    intent.setPackage(INSTAGRAM_PACKAGE);
    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    launch(intent, callbackInner);
  }

  /** Returns true if the Instagram app is installed on the device. */
  public boolean isInstagramInstalled() {
    return DevicesUtil.isInstalled(JMBase.getActivity(), INSTAGRAM_PACKAGE);
  }

  /** Ensures Instagram is installed, otherwise notifies and returns false. */
  private boolean ensureInstagramInstalled(InstagramShareCallback callback) {
    if (!isInstagramInstalled()) {
      JMLog.e(TAG, "[ensureInstagramInstalled] instagram not installed");
      notifyResult(callback, false, "instagram not installed");
      return false;
    }
    return true;
  }

  private void launch(Intent intent, InstagramShareCallback callback) {
    Activity activity = JMBase.getActivity();
    // No current activity is reported as "sdk not init".
    if (activity == null) {
      JMLog.e(TAG, "[launch] activity is null");
      notifyResult(callback, false, "sdk not init");
      return;
    }
    try {
      activity.startActivity(intent);
      // Success is reported as soon as the activity starts, not when the user actually posts.
      notifyResult(callback, true, "");
    } catch (Exception e) {
      JMLog.e(TAG, "[launch] startActivity error: " + e.getMessage());
      notifyResult(callback, false, "share failed");
    }
  }

  private void notifyResult(InstagramShareCallback callback, boolean success, String message) {
    if (callback != null) {
      callback.onResult(success, message);
    }
  }

  private static volatile InstagramShare sInstance;

  public interface InstagramShareCallback {
    void onResult(boolean success, String message);
  }
}
