/*
 * Runs the region agreement flow. checkAgreement asks the server whether this device must agree
 * and reports through a CheckCallback. showAgreement then puts an AgreementView on the current
 * activity, and the view's confirm action posts the chosen ids through save. Two static fields
 * hold the shared state: sAgreementView marks the dialog as showing from the moment it is built,
 * and sSaving lets only one save request be in flight. Every save response or failure closes the
 * view before the AgreementCallback is told.
 */
package com.calteren.jm.agreement;

import android.text.TextUtils;

import com.calteren.jm.agreement.api.RegionAgreementApi;
import com.calteren.jm.agreement.model.DataBean;
import com.calteren.jm.agreement.view.AgreementView;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMCallback;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.JMResponse;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.base.view.JMViewManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RegionAgreement {

    private static final String TAG = "RegionAgreement";
    private static final String PAGE_ID = "agreement";
    private static final int SERVER_CODE_SUCCESS = 200;

    /**
     * Cleared by close only while it still refers to the view being closed, so closing an older
     * dialog never forgets a newer one.
     */
    private static volatile AgreementView sAgreementView;
    /**
     * True from the start of a save request until its response or failure arrives; a second
     * confirm in that window is dropped, and no callback is made for it.
     */
    private static volatile boolean sSaving;

    private RegionAgreement() {
    }

    public static void setHost(String host) {
        RegionAgreementApi.setHost(host);
    }

    /**
     * Set synchronously in showAgreement, because JMViewManager may attach the view later.
     */
    public static boolean isAgreementShowing() {
        // Read once into a local, so the null check and the getContext comparison use the same
        // view even if another thread changes the field.
        AgreementView view = sAgreementView;
        // A view built for an activity that has since been replaced no longer counts as showing.
        return view != null && view.getContext() == JMBase.getActivity();
    }

    public static void checkAgreement(CheckCallback callback) {
        JMLog.i(TAG, "[checkAgreement] begin check");
        Map<String, String> params = new HashMap<>();
        // The per-install id from DevicesUtil, so the server answers for this install and not for
        // the account.
        params.put("device_id", DevicesUtil.getDeviceID(JMBase.getAppContext()));
        JMHTTP.newCall(RegionAgreementApi.check())
                .get()
                .params(params)
                .enqueue(new JMCallback<DataBean>() {
                    @Override
                    public void onSuccess(JMResponse<DataBean> response) {
                        // Missing data counts as a failure before the code is looked at, so a
                        // non-200 reply without data reports this fixed text and not the server's
                        // message.
                        if (response == null || response.data == null) {
                            JMLog.e(TAG, "[checkAgreement] response data is null");
                            callback.onFailed("region agreement data is null");
                            return;
                        }
                        // JMCallback also delivers business errors through onSuccess, so the
                        // server code has to be checked here.
                        if (response.code != SERVER_CODE_SUCCESS) {
                            JMLog.e(TAG, "[checkAgreement] failed, code=" + response.code
                                    + ", msg=" + response.message);
                            callback.onFailed(response.message);
                            return;
                        }
                        JMLog.i(TAG, "[checkAgreement] need_agree=" + response.data.need_agree);
                        if (response.data.need_agree) {
                            callback.onNeedAgree(response.data);
                        } else {
                            callback.onNoNeedAgree();
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        JMLog.e(TAG, "[checkAgreement] http failure, code=" + code + ", msg=" + message);
                        callback.onFailed(message);
                    }
                }, DataBean.class);
    }

    public static void showAgreement(DataBean data, AgreementCallback callback) {
        // Keeps a second call from stacking another dialog on top of the one already showing or
        // about to be shown.
        if (isAgreementShowing()) {
            JMLog.w(TAG, "[showAgreement] agreement already showing, skip");
            return;
        }
        if (JMBase.getActivity() == null) {
            JMLog.e(TAG, "[showAgreement] activity is null, cannot show agreement view");
            // Posted to the UI thread, so the caller gets this failure on the same thread as the
            // save results, which JMCallback delivers on the main thread.
            ThreadUtil.runOnUI(() -> callback.onFailed("activity is null"));
            return;
        }
        // Built on the calling thread against the activity that is current now; isAgreementShowing
        // later compares this context with the current activity.
        AgreementView view = new AgreementView(JMBase.getActivity(), PAGE_ID);
        sAgreementView = view;
        ThreadUtil.runOnUI(() -> {
            JMLog.i(TAG, "[showAgreement] show agreement view");
            JMViewManager.showView(view);
            // The view calls this listener with the ids the user picked; each confirm leads to
            // save with the same data, view and callback.
            view.buildAgreementView(data, selectedIds -> save(data, selectedIds, view, callback));
        });
    }

    private static void save(DataBean data, Set<String> selectedIds, AgreementView view, AgreementCallback callback) {
        if (sSaving) {
            JMLog.w(TAG, "[save] already saving, skip");
            return;
        }
        // Set before the request is built; both callback branches below clear it.
        sSaving = true;
        Map<String, String> params = new HashMap<>();
        params.put("agreement_id", String.valueOf(data.agreement_id));
        // Null region and area codes are sent as empty strings rather than being left out of the
        // form.
        params.put("region_code", data.region_code == null ? "" : data.region_code);
        params.put("area_code", data.area_code == null ? "" : data.area_code);
        // Sorted through a TreeSet, so the joined list does not depend on the order of the Set the
        // view passes: {"3","1","2"} is sent as "1,2,3".
        params.put("selected_ids", TextUtils.join(",", new TreeSet<>(selectedIds)));
        params.put("device_id", DevicesUtil.getDeviceID(JMBase.getAppContext()));
        JMLog.i(TAG, "[save] begin save, selected=" + params.get("selected_ids"));
        JMHTTP.newCall(RegionAgreementApi.save())
                .post()
                .params(params)
                .enqueue(new JMCallback<Object>() {
                    @Override
                    public void onSuccess(JMResponse<Object> response) {
                        // Cleared before the view is closed or the caller is told, so a later save
                        // is not skipped.
                        sSaving = false;
                        // A null response is reported with the fixed message, because there is no
                        // server message to pass on.
                        if (response == null || response.code != SERVER_CODE_SUCCESS) {
                            String message = response != null ? response.message : "save agreement failed";
                            JMLog.e(TAG, "[save] failed, msg=" + message);
                            close(view);
                            callback.onFailed(message);
                            return;
                        }
                        JMLog.i(TAG, "[save] save success, close");
                        close(view);
                        callback.onCompleted(true);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        sSaving = false;
                        JMLog.e(TAG, "[save] http failure, code=" + code + ", msg=" + message);
                        close(view);
                        callback.onFailed(message);
                    }
                }, Object.class);
    }

    private static void close(AgreementView view) {
        // The view is closed on every outcome; clearing the field afterwards lets
        // isAgreementShowing report false again.
        view.closeCurrentView();
        if (sAgreementView == view) {
            sAgreementView = null;
        }
    }
}
