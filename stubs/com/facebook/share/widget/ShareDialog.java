// Stand-in for the Facebook SDK's ShareDialog: sends the content to the Facebook app for a result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private static final String TAG = "ShareDialog";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    /** Request code of the share dialog's activity; its result comes back to the CallbackManager. */
    public static final int REQUEST_CODE = 0xface;
    /** Extra of the Facebook app's result that names the post it made. */
    public static final String EXTRA_POST_ID = "postId";

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            FacebookCallback<Sharer.Result> current = this.callback;
            if (current == null) return;
            if (resultCode == Activity.RESULT_OK) {
                current.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
            } else if (data != null && data.hasExtra("error")) {
                current.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                current.onCancel();
            }
        });
    }

    public void show(ShareContent content) {
        Intent intent = content.toIntent().setPackage(FACEBOOK_PACKAGE);
        Log.i(TAG, "share to " + FACEBOOK_PACKAGE + ": " + intent + " " + intent.getExtras());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (RuntimeException e) {
            if (callback != null) callback.onError(new FacebookException(e.getMessage()));
        }
    }
}
