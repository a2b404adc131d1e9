/*
 * Runs an Apple sign-in through Firebase Authentication for the activity JMBase currently holds,
 * and reports the outcome to a FirebaseLoginCallback. login checks the callback and the activity,
 * sets up FirebaseApp and FirebaseAuth once, and then either resumes a pending sign-in task or
 * starts a new apple.com provider flow. Both paths attach the same three listener builders. On
 * success, the Apple sub, the email and the Apple id_token are read from the result, and the
 * Firebase ID token is then fetched asynchronously before an AppleLoginResult is delivered. Every
 * outcome is posted through ThreadUtil.runOnUI, and every failure uses code -1.
 */
package com.calteren.jm.firebaselogin;

import android.app.Activity;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FederatedAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Firebase 登录封装（当前仅支持苹果登录）。
 * <p>
 * 用法：
 * <pre>
 *   FirebaseLogin.getInstance().login(new FirebaseLoginCallback() { ... });
 * </pre>
 */
public class FirebaseLogin {

    private static final String TAG = "FirebaseLogin";

    /** 统一错误码 */
    private static final int CODE_ERROR = -1;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile FirebaseLogin instance;

    /**
     * Set lazily by ensureAuth on the first login and reused by every later one.
     */
    private FirebaseAuth mAuth;

    public static FirebaseLogin getInstance() {
        if (instance == null) {
            synchronized (FirebaseLogin.class) {
                // Checked a second time inside the lock, so two threads that both pass the first
                // check still create only one instance.
                if (instance == null) {
                    instance = new FirebaseLogin();
                }
            }
        }
        return instance;
    }

    /**
     * 发起苹果 + Firebase 登录。内部自动复用 JMBase 的当前 Activity，外部无需传入。
     * <p>
     * 流程：通过 Firebase 的 apple.com 提供商拉起苹果登录 → 结果回调到主线程的回调里。
     *
     * @param callback 登录结果回调，为 null 时直接返回
     */
    public void login(FirebaseLoginCallback callback) {
        // A null callback could never be notified, so the call only logs and returns without
        // starting anything.
        if (callback == null) {
            JMLog.e(TAG, "[login] callback is null, abort.");
            return;
        }
        if (!JMBase.isActivityAvailable()) {
            JMLog.e(TAG, "[login] activity not available.");
            // Even this early failure goes through the UI runner, so the callback is not invoked
            // synchronously inside login.
            notifyFailed(callback, CODE_ERROR, "activity not available");
            return;
        }
        // Must run before signInWithApple, which reads mAuth to look for a pending result.
        ensureAuth();

        JMLog.i(TAG, "[login] begin apple sign-in via firebase.");
        signInWithApple(JMBase.getActivity(), callback);
    }

    /**
     * Returns at once once mAuth is set, so the FirebaseApp check and the possible initialization
     * happen only on the first login.
     */
    private void ensureAuth() {
        if (mAuth != null) {
            return;
        }

        try {
            // 未初始化时会抛出 IllegalStateException
            FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            JMLog.e(TAG, "[ensureAuth] firebase app not initialized, init now: " + e.getMessage());
            // Initializes the default app with the application context, so that
            // FirebaseAuth.getInstance below has an app to bind to.
            FirebaseApp.initializeApp(JMBase.getAppContext());
        }

        mAuth = FirebaseAuth.getInstance();
    }

    private void signInWithApple(Activity activity, FirebaseLoginCallback callback) {
        // 构建苹果提供商，携带 email、name 两个 scope
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
        // The builder is filled on both paths but is only built when no pending sign-in exists.
        List<String> scopes = new ArrayList<>();
        scopes.add("email");
        scopes.add("name");
        provider.setScopes(scopes);

        // 若存在未完成的授权请求，优先消费它，避免重复拉起多个授权页
        Task<AuthResult> pending = mAuth.getPendingAuthResult();
        if (pending != null) {
            JMLog.i(TAG, "[signInWithApple] consume pending auth result.");
            attachListeners(pending, callback);
        } else {
            JMLog.i(TAG, "[signInWithApple] pending is null, start new apple sign-in.");
            startAppleSignIn(activity, provider.build(), callback);
        }
    }

    private void startAppleSignIn(Activity activity, FederatedAuthProvider provider,
                                  FirebaseLoginCallback callback) {
        // In the flow shown, ensureAuth has already set mAuth; if it has not, this reports failure
        // with code -1.
        if (mAuth == null) {
            JMLog.e(TAG, "[startAppleSignIn] mAuth is null.");
            notifyFailed(callback, CODE_ERROR, "firebase auth not initialized");
            return;
        }

        // All three listeners are registered on the returned task, and only the one matching how
        // the task finishes runs.
        mAuth.startActivityForSignInWithProvider(activity, provider)
                .addOnSuccessListener(buildSuccessListener(callback))
                .addOnFailureListener(buildFailureListener(callback))
                .addOnCanceledListener(buildCanceledListener(callback));
    }

    /**
     * Uses the same listener set as startAppleSignIn, so a resumed pending sign-in is reported
     * exactly like a new one.
     */
    private void attachListeners(Task<AuthResult> task, FirebaseLoginCallback callback) {
        task.addOnSuccessListener(buildSuccessListener(callback))
                .addOnFailureListener(buildFailureListener(callback))
                .addOnCanceledListener(buildCanceledListener(callback));
    }

    // ---------------------------------------------------------------
    // Firebase 结果回调
    // ---------------------------------------------------------------

    private OnSuccessListener<AuthResult> buildSuccessListener(FirebaseLoginCallback callback) {
        return authResult -> {
            try {
                // Any exception in this block, such as missing additional user info or a missing
                // profile map, is caught below and reported as a failure.
                Object userIdObj = authResult.getAdditionalUserInfo()
                        .getProfile()
                        .get("sub");
                // A missing sub gives an empty identity instead of a failure.
                String identity = userIdObj != null ? userIdObj.toString() : "";

                String email = null;
                if (authResult.getUser() != null) {
                    email = authResult.getUser().getEmail();
                }
                if (email == null || email.isEmpty()) {
                    Object emailObj = authResult.getAdditionalUserInfo().getProfile().get("email");
                    if (emailObj != null) {
                        email = emailObj.toString();
                    }
                }
                if (email == null) {
                    email = "";
                }

                // 苹果原始授权 id_token（OAuthCredential）单独提取，避免与 Firebase 的身份令牌（GetTokenResult）混用
                String credentialIdToken = "";
                // Only an OAuthCredential carries the Apple id_token; any other credential type,
                // or a null token, leaves it empty.
                if (authResult.getCredential() instanceof OAuthCredential) {
                    String appleIdToken = ((OAuthCredential) authResult.getCredential()).getIdToken();
                    credentialIdToken = appleIdToken != null ? appleIdToken : "";
                }

                // The ID token task may still be running, so the result is reported once it has
                // completed. Any exception while reading the token leaves idToken empty and still
                // reports success.
                String finalEmail = email;
                String finalCredentialIdToken = credentialIdToken;
                // Passing false accepts a cached token without forcing a refresh. A null user
                // throws here inside the outer try and ends in failure. Success is delivered only
                // from this completion listener, after the outer lambda has returned.
                authResult.getUser().getIdToken(false).addOnCompleteListener(task -> {
                    String idToken = "";
                    try {
                        GetTokenResult tokenResult = task.getResult();
                        idToken = tokenResult.getToken() != null ? tokenResult.getToken() : "";
                    } catch (Exception e) {
                        JMLog.e(TAG, "get id token error");
                    }
                    AppleLoginResult result = new AppleLoginResult(idToken, identity, finalEmail, finalCredentialIdToken);
                    JMLog.i(TAG, "[onSuccess] apple sign-in success (no credentialIdToken): " + result);
                    notifySuccess(callback, result);
                });
            } catch (Exception e) {
                // The exception text is only logged; the callback always receives the fixed
                // message "invalid apple result".
                JMLog.e(TAG, "[onSuccess] parse apple result failed: " + e.getMessage());
                notifyFailed(callback, CODE_ERROR, "invalid apple result");
            }
        };
    }

    private OnFailureListener buildFailureListener(FirebaseLoginCallback callback) {
        return e -> {
            JMLog.e(TAG, "[onFailure] apple sign-in failed: " + e.getMessage());
            // The exception message is passed on as the error text and may be null.
            notifyFailed(callback, CODE_ERROR, e.getMessage());
        };
    }

    private OnCanceledListener buildCanceledListener(FirebaseLoginCallback callback) {
        return () -> {
            JMLog.i(TAG, "[onCanceled] apple sign-in cancelled.");
            notifyCancel(callback);
        };
    }

    // ---------------------------------------------------------------
    // 主线程回调分发
    // ---------------------------------------------------------------

    private void notifySuccess(FirebaseLoginCallback callback, AppleLoginResult result) {
        // Each notify helper wraps the callback call in ThreadUtil.runOnUI, so callbacks are never
        // invoked directly inside a Firebase listener.
        ThreadUtil.runOnUI(() -> callback.onSuccess(result));
    }

    private void notifyCancel(FirebaseLoginCallback callback) {
        ThreadUtil.runOnUI(callback::onCancel);
    }

    private void notifyFailed(FirebaseLoginCallback callback, int code, String message) {
        ThreadUtil.runOnUI(() -> callback.onFailed(code, message));
    }
}
