/*
 * Each message is logged with its sender, counted with MixPanel and passed to
 * FirebaseMessageHandler to display. A new token is passed to FirebaseTokenContainer's updateToken
 * with this service as the context.
 */
package valmeMex.valmeMex.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.MixPanel;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

/**
 * Receives the push messages and token changes that Firebase delivers.
 */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logDebug("push message received from: " + remoteMessage.getFrom());
        MixPanel.getInstance().trackNotificationReceive();
        new FirebaseMessageHandler(this).handleDisplayPushNotification(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        Logger.logDebug("new firebase token");
        FirebaseTokenContainer.getInstance(this).updateToken(this, token);
    }
}
