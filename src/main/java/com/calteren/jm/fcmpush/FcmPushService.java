/*
 * Receives Firebase Cloud Messaging events. Token refreshes go to JMFcmPush.onFcmToken, which
 * forwards them to the registered TokenCallback. Incoming messages are only logged with their
 * sender and data payload.
 */
package com.calteren.jm.fcmpush;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calteren.jm.base.utils.JMLog;

/**
 * FCM 消息服务
 *
 * 功能：
 * - 接收服务器下发的推送消息（仅记录日志）
 * - Token 刷新时转交 {@link JMFcmPush}，由 TokenCallback 对外回调
 */
public class FcmPushService extends FirebaseMessagingService {

    private static final String TAG = "FcmPushService";

    private static final int NOTIFICATION_ID = 0;
    private static final String CHANNEL_ID = "jm_fcm_messages";

    @Override
    public void onNewToken(String token) {
        JMLog.i(TAG, "[onNewToken] token refreshed");
        JMFcmPush.onFcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A null message is ignored without logging.
        if (message == null) {
            return;
        }
        JMLog.i(TAG, "[onMessageReceived] from=" + message.getFrom() + ", data=" + message.getData());
    }

    private void ensureChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("FCM push messages");
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);
    }
}
