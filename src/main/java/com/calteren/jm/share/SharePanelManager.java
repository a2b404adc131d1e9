/*
 * Shows one share panel at a time on the UI thread and routes its events. show posts to doShow,
 * which validates the input and the current activity before building a SharePanelView; the panel
 * then calls back into onChannelClicked or onPanelClosed. The static sCurrentPanel is the state
 * they share, set when a panel is shown and cleared when it closes. Results produced here reach
 * the caller through notifyCallback on the UI thread.
 */
package com.calteren.jm.share;

import android.app.Activity;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.base.view.JMViewManager;

import java.util.List;

/**
 * 分享面板调度入口。
 * <p>
 * 调用方只需准备统一的 {@link ShareContent} 并提供渠道集合与回调，无需关心点击后的判定逻辑；
 * 要展示的渠道列表由上层决定。
 */
public final class SharePanelManager {

    private static final String TAG = "SharePanelManager";

    /**
     * 当前已显示的分享面板；同一时刻只允许一个，防止重复叠加。
     */
    private static volatile SharePanelView sCurrentPanel;

    private SharePanelManager() {
    }

    /**
     * 展示分享面板。
     *
     * @param channels      要展示的渠道列表
     * @param content       统一分享内容（含图片/文本）
     * @param shareCallback 分享结果回调
     */
    public static void show(List<ShareChannel> channels,
                            ShareContent content,
                            ShareCallback shareCallback) {
        // Posting to the UI thread lets callers invoke show from any thread, since building the
        // panel touches views.
        ThreadUtil.runOnUI(() -> doShow(channels, content, shareCallback));
    }

    private static void doShow(List<ShareChannel> channels,
                               ShareContent content,
                               ShareCallback shareCallback) {
        if (channels == null || channels.isEmpty()) {
            JMLog.e(TAG, "show: channels is empty");
            notifyCallback(shareCallback, false, "no share channel");
            return;
        }
        Activity activity = JMBase.getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            JMLog.e(TAG, "show: activity is invalid");
            notifyCallback(shareCallback, false, "sdk not init");
            return;
        }
        // Only one panel is kept: an attached old panel is closed before the new one replaces it.
        // The close is posted and its listener clears sCurrentPanel, so the new panel is made after it.
        if (sCurrentPanel != null && sCurrentPanel.isAttached()) {
            SharePanelView old = sCurrentPanel;
            old.closeCurrentView();
            // The retry goes back through doShow, so the channel list and the activity are
            // validated again before the new panel is built.
            old.post(() -> doShow(channels, content, shareCallback));
            return;
        }
        sCurrentPanel = new SharePanelView(activity, channels, content, shareCallback);
        JMViewManager.showView(sCurrentPanel);
    }

    /**
     * 渠道点击回调（由面板调度）。
     */
    static void onChannelClicked(ShareChannel channel,
                                 ShareContent content,
                                 ShareCallback shareCallback) {
        // The panel is closed before any check, so even a failed click dismisses it.
        if (sCurrentPanel != null) {
            sCurrentPanel.closeCurrentView();
        }
        if (channel == null) {
            notifyCallback(shareCallback, false, "channel is null");
            return;
        }
        if (!channel.isInstalled()) {
            notifyCallback(shareCallback, false, channel.getChannelName() + " not installed");
            return;
        }
        // An image takes priority; with neither image nor text, shareText receives the empty or
        // null text as is.
        if (content.hasImage()) {
            channel.shareImage(content.imageUri, shareCallback);
        } else {
            channel.shareText(content.text, shareCallback);
        }
    }

    /**
     * 面板关闭回调（由面板调度）。
     */
    static void onPanelClosed(boolean handled, ShareCallback shareCallback) {
        sCurrentPanel = null;
        // A close that the panel marks as not handled is reported to the caller as cancel.
        if (!handled) {
            notifyCallback(shareCallback, false, "cancel");
        }
    }

    private static void notifyCallback(ShareCallback shareCallback, boolean success, String msg) {
        // Null callbacks are skipped; the others always run through ThreadUtil.runOnUI.
        if (shareCallback != null) {
            ThreadUtil.runOnUI(() -> shareCallback.onResult(success, msg));
        }
    }

    public static SharePanelView getsCurrentPanel() {
        return sCurrentPanel;
    }
}
