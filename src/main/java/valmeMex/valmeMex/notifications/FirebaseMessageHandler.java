/*
 * Turns incoming Firebase Cloud Messaging messages into either a background sync signal or a
 * visible system notification. The constructor registers the notification channel that displayed
 * notifications are posted to, so on Android 8 and later the handler must exist before anything is
 * shown. A message whose type entry marks an app sync is forwarded to SyncRequiredManager and
 * nothing is shown; any other message gets an id and becomes a notification whose tap opens this
 * app with the whole data payload as extras.
 */
package valmeMex.valmeMex.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.SyncRequiredManager;

class FirebaseMessageHandler {
    private static final String DEFAULT_CHANNEL_USER_VISIBLE_NAME = "Miscellaneous";
    private static final String DEFAULT_CHANNEL_USER_VISIBLE_DESCRIPTION = "AppSheet notifications";
    private static final String DEFAULT_CHANNEL_ID = "channel";

    private final Context context;

    FirebaseMessageHandler(Context context) {
        this.context = context;
        // Channels exist only from API 26. Below that, the builder's own light and vibration
        // settings take effect; from 26 on, the channel's settings govern.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_USER_VISIBLE_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(DEFAULT_CHANNEL_USER_VISIBLE_DESCRIPTION);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            // The pattern alternates waiting and vibrating: a 250 ms pause, a 250 ms buzz, a 250
            // ms pause, then a 250 ms buzz.
            mChannel.setVibrationPattern(new long[]{ 250, 250, 250, 250 });
            // Passing null makes the channel silent, while vibration and lights still apply.
            mChannel.setSound(null, null);
            notifManager.createNotificationChannel(mChannel);
        }
    }

    void handleDisplayPushNotification(RemoteMessage remoteMessage) {
        // Any exception from classifying the message, fetching the id or building the notification
        // is logged here and not rethrown to the caller.
        try {
            if (!tryHandleSilentNotification(remoteMessage)) {
                handleDisplayPushNotification(NotificationIdManager.getNextIntegerId(context), remoteMessage);
            }
        } catch (Exception ex) {
            Logger.logDebugException("failed to process remote notification", ex);
        }
    }

    private boolean tryHandleSilentNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String notificationType = data.get(ConvertedNotification.TYPE_KEY);
        // A message whose "name" entry equals APP_SYNC_REQUIRED is consumed here. A missing entry
        // gives null, and the message falls through to display.
        if ("APP_SYNC_REQUIRED".equals(notificationType)) {
            handleAppSyncRequiredNotification(remoteMessage);
            return true;
        }
        return false;
    }

    private void handleAppSyncRequiredNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A missing appGuid entry yields null, which is passed on unchanged.
        String appGuid = data.get("appGuid");
        SyncRequiredManager.getInstance().notifySyncRequired(appGuid);
    }

    private void handleDisplayPushNotification(int notificationId, RemoteMessage remoteMessage) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://"));
        // only this app may receive the push data
        intent.setPackage(context.getPackageName());
        intent.putExtra(MainActivity.EXTRA_IS_NOTIFICATION, true);

        for (String key : remoteMessage.getData().keySet())
            intent.putExtra(key, remoteMessage.getData().get(key));

        // Android ignores extras when matching pending intents, so a differing request code keeps
        // an earlier matching intent with old extras from being reused. The time is truncated to
        // an int.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notif_generatated)
                .setColor(ContextCompat.getColor(context, R.color.appsheetLogoColor))
                .setLights(Color.BLUE, 250, 250)
                .setVibrate(new long[]{ 250, 250, 250, 250 }).build();
        try {
            // notify replaces any notification already shown with the same id. A failure here is
            // only logged.
            notificationManager.notify(notificationId, notification);
            Logger.logDebug("notifying notification with id: " + notificationId);
        } catch (Exception ex) {
            Logger.logDebugException("failed to show notification", ex);
        }
    }

    /**
     * Keys of the data payload of a converted notification.
     */
    private static class ConvertedNotification {
        static final String MESSAGE_KEY = "message";
        static final String TITLE_KEY = "title";
        static final String APP_GUID_KEY = "appGuid";
        /**
         * The message type is carried in the data entry named "name", which
         * tryHandleSilentNotification reads.
         */
        static final String TYPE_KEY = "name";
        static final String URI_KEY = "uri";
    }
}
