/*
 * Serves four share entry points: text and image either through a channel-picker panel or straight
 * to one named channel. A fixed set of channel objects is registered once per instance in a map
 * keyed by channel id. The panel paths show every channel, while the direct paths look one up by a
 * normalized id. Every outcome, including input and setup errors, is reported through the
 * ShareCallback singleton, and the return value is always null. The codes are 0 for success and 1
 * for failure, plus 2 for cancel on the panel paths only.
 */
package com.calteren.share.cyrino.global;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.facebook.share.FacebookShare;
import com.calteren.jm.instagram.share.InstagramShare;
import com.calteren.jm.line.share.LineShare;
import com.calteren.jm.share.ShareChannel;
import com.calteren.jm.share.ShareContent;
import com.calteren.jm.share.ShareImageResolver;
import com.calteren.jm.share.SharePanelManager;
import com.calteren.jm.share.SharePanelView;
import com.calteren.jm.tiktok.share.TikTokShare;
import com.calteren.cyrino.module.share.ShareCallback;
import com.calteren.cyrino.module.share.ShareTemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ShareGlobal extends ShareTemplate {

    private static final String TAG = "ShareGlobal";
    /**
     * Doubles as the share name and as the module value placed in callback data.
     */
    private static final String SHARE_NAME = "share_global";

    /**
     * Filled in declaration order, which is the order in which buildChannels hands the channels to
     * the panel.
     */
    private final Map<String, ShareChannel> mChannels = createChannels();

    @Override
    public void attachBaseContext(Context context, String config) {
        JMLog.i(TAG, "attachBaseContext, config: " + config);
    }

    @Override
    public void init() {
        super.init();
        JMLog.i(TAG, "init");
    }

    @Override
    public Object shareText(Map<String, Object> params) {
        try {
            // Only a null activity is rejected here, unlike the direct paths, which also reject a
            // finishing or destroyed activity.
            if (JMBase.getActivity() == null) {
                JMLog.e(TAG, "shareText: activity is null, sdk not init");
                fail("shareText", "sdk not init");
                return null;
            }

            ShareContent content = new ShareContent();
            content.text = getString(params, "text");
            if (TextUtils.isEmpty(content.text)) {
                JMLog.e(TAG, "shareText: text is empty");
                fail("shareText", "text is empty");
                return null;
            }

            // Exceptions from building or showing the panel are caught below and reported as a
            // generic share error.
            showPanel("shareText", buildChannels(), content);
        } catch (Exception e) {
            JMLog.e(TAG, "shareText error: " + e.getMessage());
            fail("shareText", "share error");
        }
        return null;
    }

    @Override
    public Object shareImage(Map<String, Object> params) {
        try {
            if (JMBase.getActivity() == null) {
                JMLog.e(TAG, "shareImage: activity is null, sdk not init");
                fail("shareImage", "sdk not init");
                return null;
            }

            String imageBase64 = getString(params, "imageBase64");
            if (TextUtils.isEmpty(imageBase64)) {
                JMLog.e(TAG, "shareImage: imageBase64 is empty");
                fail("shareImage", "imageBase64 is empty");
                return null;
            }

            // 解码 base64 图片
            Uri imageUri = ShareImageResolver.resolveBase64(JMBase.getActivity(), imageBase64);
            // A null Uri means the base64 could not be turned into an image. On this path the
            // decode runs on the calling thread, unlike in shareImageToChannel.
            if (imageUri == null) {
                JMLog.e(TAG, "shareImage: resolve base64 failed");
                fail("shareImage", "image base64 decode error");
                return null;
            }

            // 构建图片内容，传入面板展示
            ShareContent content = new ShareContent();
            content.imageUri = imageUri;
            showPanel("shareImage", buildChannels(), content);

        } catch (Exception e) {
            JMLog.e(TAG, "shareImage error: " + e.getMessage());
            fail("shareImage", "share error");
        }
        return null;
    }

    /**
     * 跳过面板直接分享文本到指定渠道。
     * 失败时通过 ShareCallback 回调，返回 null。
     */
    @Override
    public Object shareTextToChannel(Map<String, Object> params) {
        // Trimmed and lowercased before lookup, so " LINE " is looked up as "line"; a null channel
        // becomes empty and fails the next check.
        String channelId = normalizeChannel(getString(params, "channel"));
        if (TextUtils.isEmpty(channelId)) {
            JMLog.e(TAG, "shareTextToChannel: channel is empty");
            failDirect("shareTextToChannel", channelId, "channel is empty");
            return null;
        }

        ShareChannel channel = mChannels.get(channelId);
        if (channel == null) {
            JMLog.e(TAG, "shareTextToChannel: unsupported channel: " + channelId);
            failDirect("shareTextToChannel", channelId, "unsupported share channel: " + channelId);
            return null;
        }

        String text = getString(params, "text");
        if (TextUtils.isEmpty(text)) {
            JMLog.e(TAG, "shareTextToChannel: text is empty, channel=" + channelId);
            failDirect("shareTextToChannel", channelId, "text is empty");
            return null;
        }

        // The activity is checked last, after all parameter errors, and the check runs on the
        // calling thread before the share is posted to the UI thread.
        if (!isActivityAvailable(JMBase.getActivity())) {
            JMLog.e(TAG, "shareTextToChannel: activity is unavailable, channel=" + channelId);
            failDirect("shareTextToChannel", channelId, "sdk not init");
            return null;
        }

        ThreadUtil.runOnUI(() -> {
            try {
                // The channel's own result is forwarded through directCallback with code 0 or 1
                // and the channel id in the data.
                channel.shareText(text, directCallback("shareTextToChannel", channelId));
            } catch (Exception e) {
                JMLog.e(TAG, "shareTextToChannel error: " + e.getMessage());
                failDirect("shareTextToChannel", channelId, "share error");
            }
        });
        return null;
    }

    /**
     * 跳过面板直接分享图片到指定渠道。
     * base64 解码放到后台线程，然后回到 UI 线程发起分享。
     * 失败时通过 ShareCallback 回调，返回 null。
     */
    @Override
    public Object shareImageToChannel(Map<String, Object> params) {
        String channelId = normalizeChannel(getString(params, "channel"));
        if (TextUtils.isEmpty(channelId)) {
            JMLog.e(TAG, "shareImageToChannel: channel is empty");
            failDirect("shareImageToChannel", channelId, "channel is empty");
            return null;
        }

        ShareChannel channel = mChannels.get(channelId);
        if (channel == null) {
            JMLog.e(TAG, "shareImageToChannel: unsupported channel: " + channelId);
            failDirect("shareImageToChannel", channelId, "unsupported share channel: " + channelId);
            return null;
        }

        String imageBase64 = getString(params, "imageBase64");
        if (TextUtils.isEmpty(imageBase64)) {
            JMLog.e(TAG, "shareImageToChannel: imageBase64 is empty, channel=" + channelId);
            failDirect("shareImageToChannel", channelId, "imageBase64 is empty");
            return null;
        }
        // A case-insensitive prefix check, so input starting with DATA: or data: is refused and
        // only the bare base64 payload is accepted on this path.
        if (imageBase64.regionMatches(true, 0, "data:", 0, "data:".length())) {
            JMLog.e(TAG, "shareImageToChannel: data uri is not supported, channel=" + channelId);
            failDirect("shareImageToChannel", channelId, "imageBase64 must be raw base64");
            return null;
        }

        // Captured once so the background decode uses the same activity that passed the
        // availability check.
        Activity activity = JMBase.getActivity();
        if (!isActivityAvailable(activity)) {
            JMLog.e(TAG, "shareImageToChannel: activity is unavailable, channel=" + channelId);
            failDirect("shareImageToChannel", channelId, "sdk not init");
            return null;
        }

        ThreadUtil.exec(() -> {
            try {
                // Decoding runs off the UI thread; every result from here, success or error, is
                // posted back with runOnUI before any callback fires.
                Uri imageUri = ShareImageResolver.resolveBase64(activity, imageBase64);
                if (imageUri == null) {
                    JMLog.e(TAG, "shareImageToChannel: resolve base64 failed, channel=" + channelId);
                    ThreadUtil.runOnUI(() -> failDirect("shareImageToChannel", channelId,
                            "image base64 decode error"));
                    return;
                }
                // 回到 UI 线程发起分享
                ThreadUtil.runOnUI(() -> {
                    try {
                        channel.shareImage(imageUri, directCallback("shareImageToChannel", channelId));
                    } catch (Exception e) {
                        JMLog.e(TAG, "shareImageToChannel launch error: " + e.getMessage());
                        failDirect("shareImageToChannel", channelId, "share error");
                    }
                });
            } catch (Exception e) {
                // Catches errors from decoding or posting; the share error is still delivered on
                // the UI thread.
                JMLog.e(TAG, "shareImageToChannel error: " + e.getMessage());
                ThreadUtil.runOnUI(() -> failDirect("shareImageToChannel", channelId, "share error"));
            }
        });
        return null;
    }

    /**
     * Registers the four channel singletons in a LinkedHashMap. If two report the same id, the
     * later one replaces the earlier but keeps the earlier one's position.
     */
    static Map<String, ShareChannel> createChannels() {
        LinkedHashMap<String, ShareChannel> channels = new LinkedHashMap<>();
        registerChannel(channels, FacebookShare.getInstance());
        registerChannel(channels, LineShare.getInstance());
        registerChannel(channels, TikTokShare.getInstance());
        registerChannel(channels, InstagramShare.getInstance());
        return channels;
    }

    private static void registerChannel(Map<String, ShareChannel> channels, ShareChannel channel) {
        channels.put(channel.getChannelId(), channel);
    }

    /**
     * Returns a new list on each call, so the panel gets its own copy of the registered channels.
     */
    private List<ShareChannel> buildChannels() {
        return new ArrayList<>(mChannels.values());
    }

    private void showPanel(String action, List<ShareChannel> channels, ShareContent content) {
        SharePanelManager.show(channels, content, (success, message) -> {
            // Example: success gives 0, a failure whose message is exactly "cancel" gives 2, and
            // any other failure, including one with a null message, gives 1.
            int code = success ? 0
                    : ("cancel".equals(message) ? 2 : 1);
            // Panel results carry only the module name, with no channel, since the chosen channel
            // is not passed to this callback.
            JSONObject data = new JSONObject();
            try {
                data.put("module", SHARE_NAME);
            } catch (Exception e) {
                JMLog.w(TAG, "showPanel: build callback data failed");
            }
            ShareCallback.getInstance().shareCallback(
                    action,
                    code,
                    message == null ? "" : message,
                    data
            );
        });
    }

    /**
     * Fully qualified because the imported ShareCallback is the module-level reporter, while this
     * returns the share library's per-channel callback type.
     */
    private com.calteren.jm.share.ShareCallback directCallback(String action, String channel) {
        return (success, message) -> callbackDirect(action, channel, success, message);
    }

    private void callbackDirect(String action, String channel, boolean success, String message) {
        ShareCallback.getInstance().shareCallback(
                action,
                success ? 0 : 1,
                message == null ? "" : message,
                buildDirectData(channel)
        );
    }

    /**
     * Sends an empty JSONObject, so panel-path input errors carry no module name, unlike panel
     * results and every direct-path report.
     */
    private void fail(String action, String message) {
        ShareCallback.getInstance().shareCallback(action, 1, message, new JSONObject());
    }

    private void failDirect(String action, String channel, String message) {
        callbackDirect(action, channel, false, message);
    }

    /**
     * A JSON error while filling the object is only logged; the possibly partial object is still
     * returned.
     */
    private JSONObject buildDirectData(String channel) {
        JSONObject data = new JSONObject();
        try {
            data.put("module", SHARE_NAME);
            data.put("channel", channel == null ? "" : channel);
        } catch (Exception e) {
            JMLog.w(TAG, "buildDirectData failed");
        }
        return data;
    }

    static String normalizeChannel(String channel) {
        return channel == null ? "" : channel.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * An activity that is null, finishing or destroyed counts as unavailable.
     */
    private static boolean isActivityAvailable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static String getString(Map<String, Object> params, String key) {
        if (params == null) {
            return null;
        }
        Object value = params.get(key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Facebook share results come back only through its CallbackManager.
        if (FacebookShare.getCallbackManager() != null) {
            FacebookShare.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open share panel once the template's own onDestroy has run.
        SharePanelView panel = SharePanelManager.getsCurrentPanel();
        if (panel != null) {
            panel.closeCurrentView();
        }
    }

    @Override
    public String getShareName() {
        return SHARE_NAME;
    }

    @Override
    public String getShareVersion() {
        return "1.3.0";
    }
}
