package valmeMex.valmeMex.notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

/**
 * A singleton class used for subscribing to
 * firebase notification topics, both default
 * ones and app specific ones.
 */
public class FirebaseTopicSubscriber {
    private static FirebaseTopicSubscriber instance;

    private List<String> defaultTopics;
    private List<String> specificTopics;

    private FirebaseTopicSubscriber() {
        // Arrays.asList gives a fixed-size list, so defaultTopics cannot be added to later.
        defaultTopics = Arrays.asList("all", "android");
        specificTopics = new ArrayList<>();

        specificTopics.add("whitelabel-test");
        // The all-zero GUID builds the UI topic passed to the generator; every install subscribes
        // to it along with "whitelabel-test".
        String appGuid = "00000000-0000-0000-0000-000000000000";
        specificTopics.add(FirebaseTopicGenerator.convertAppGuidToTopic(appGuid, NotificationType.UI));
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static FirebaseTopicSubscriber getInstance() {
        if (instance == null)
            instance = new FirebaseTopicSubscriber();
        return instance;
    }

    /**
     * Subscribes to default firebase topics.
     *
     * @param context the context to run the subscription calls on.
     */
    public void subscribeToDefaultTopics(final Context context) {
        subscribeToTopics(context, defaultTopics);
        subscribeToTopics(context, specificTopics);
    }

    /**
     * Subscribes to supplied firebase topics.
     *
     * @param context the context to run the subscription calls on.
     * @param topics the collection of topics to subscribe to.
     */
    public void subscribeToTopics(final Context context, final Collection<String> topics) {
        // An empty collection returns before a token listener is registered.
        if (topics.size() == 0) return;

        FirebaseTokenContainer tokenContainer = FirebaseTokenContainer.getInstance(context);
        tokenContainer.waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
            @Override
            public void withToken(String token) {
                // Runs on whatever thread delivers the token, possibly the caller's own thread if
                // the token is already known, and while the token container's lock is held.
                for (String topic : topics) {
                    try {
                        // Each topic is tried on its own so one failure does not stop the rest.
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);
                        Logger
                                .logDebug("subscribed to firebase topic: " + topic);
                    } catch (Exception ex) {
                        Logger
                                .logDebugException("failed to subscribe to firebase topic: " + topic, ex);
                    }
                }
            }
        });
    }

    /**
     * Unsubscribes from supplied firebase topics.
     *
     * @param context the context to run the unsubscription calls on.
     * @param topics the collection of topics to unsubscribe from.
     */
    public void unsubscribeFromTopics(final Context context, final Collection<String> topics) {
        // Mirrors subscribeToTopics: nothing is queued for an empty collection.
        if (topics.size() == 0) return;

        FirebaseTokenContainer tokenContainer = FirebaseTokenContainer.getInstance(context);
        tokenContainer.waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
            @Override
            public void withToken(String token) {
                for (String topic : topics) {
                    try {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                        Logger
                                .logDebug("unsubscribed from firebase topic: " + topic);
                    } catch (Exception ex) {
                        Logger
                                .logDebugException("failed to unsubscribe from firebase topic: " + topic, ex);
                    }
                }
            }
        });
    }
}
