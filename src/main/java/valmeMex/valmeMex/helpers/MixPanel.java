/*
 * Sends analytics events to Mixpanel through one shared MixpanelAPI client. Every event starts
 * from a fresh map holding the app name and app GUID, which are set beforehand through the
 * setters, and its property names carry the prefix "z". trackEvent merges caller properties into
 * that map. The other track methods add fixed properties for exceptions, low-memory warnings,
 * topic subscriptions and received notifications.
 */
package valmeMex.valmeMex.helpers;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import valmeMex.valmeMex.AppSheetApplication;

public class MixPanel {
    private static final String APPSHEET_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static final String APPSHEET_WEB_TOKEN = "YOUR_MIXPANEL_WEB_TOKEN";
    private static final String TEST_TOKEN = "YOUR_MIXPANEL_TEST_TOKEN";


    /**
     * Put in front of every property name defined here; trackEvent also adds it to caller keys
     * that lack it.
     */
    private static final String PROPERTY_PREFIX = "z";
    private static final String APP_NAME_PROPERTY = PROPERTY_PREFIX + "App Name";
    private static final String APP_GUID_PROPERTY = PROPERTY_PREFIX + "App Guid";
    private static final String EXCEPTION_MESSAGE_PROPERTY = PROPERTY_PREFIX + "Message";
    private static final String EXCEPTION_STACK_TRACE_PROPERTY = PROPERTY_PREFIX + "StackTrace";
    private static final String LOW_MEMORY_ACTIVITY_NAME_PROPERTY = PROPERTY_PREFIX + "Activity Name";
    private static final String LOW_MEMORY_EVENT_COUNTER_PROPERTY = PROPERTY_PREFIX + "Event Counter";
    private static final String TOPIC_SUBSCRIPTION_COUNT_PROPERTY = PROPERTY_PREFIX + "Subscription Count";

    private static final String LOW_MEMORY_EVENT_NAME = "Low Memory";
    private static final String EXCEPTION_EVENT_NAME = "Exception";
    private static final String SUBSCRIBE_TO_TOPICS_EVENT_NAME = "Subscribed to Topics";
    private static final String RECEIVE_NOTIFICATION_EVENT_NAME = "Received Notification";


    private static final Object singletonLocker = new Object();
    private static MixPanel INSTANCE;

    private String mAppName = "";
    private String mAppGuid = "";
    private MixpanelAPI mMixpanelAPI;
    private int mLowMemoryEventCounter = 0;

    private MixPanel() {
        mMixpanelAPI = MixpanelAPI.getInstance(AppSheetApplication.getContext(), APPSHEET_TOKEN);
    }

    public static MixPanel getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new MixPanel();
                }
            }
        }

        return INSTANCE;
    }

    public void trackEvent(String eventName, @Nullable Map<String, Object> properties) {
        Map<String, Object> allProperties = getBasicProperties();
        if (properties != null) {
            // Keys without the prefix gain it unless the prefixed name is already a basic
            // property: "Screen" becomes "zScreen" and "zFoo" stays as it is. "App Name" stays
            // unprefixed because "zApp Name" is already present, so it cannot overwrite the app
            // name.
            for (String propertyName : properties.keySet()) {
                Object propertyValue = properties.get(propertyName);
                if (!propertyName.startsWith(PROPERTY_PREFIX)
                        && !allProperties.containsKey(PROPERTY_PREFIX + propertyName)) {
                    propertyName = PROPERTY_PREFIX + propertyName;
                }

                allProperties.put(propertyName, propertyValue);
            }
        }

        mMixpanelAPI.trackMap(eventName, allProperties);
    }

    public void trackException(Throwable e) {
        Map<String, Object> properties = getBasicProperties();

        properties.put(EXCEPTION_MESSAGE_PROPERTY, e.getMessage());
        // The raw StackTraceElement array is stored as the value, and the message may be null.
        properties.put(EXCEPTION_STACK_TRACE_PROPERTY, e.getStackTrace());

        mMixpanelAPI.trackMap(EXCEPTION_EVENT_NAME, properties);
    }

    public void trackLowMemory(String activityName) {
        //log a low memory event only once every 50 events:
        if ((mLowMemoryEventCounter++ % 50) == 0) {
            Map<String, Object> properties = getBasicProperties();

            // The counter is read after the post-increment: the first call sends 1, the
            // fifty-first sends 51, and the calls in between send nothing.
            properties.put(LOW_MEMORY_EVENT_COUNTER_PROPERTY, mLowMemoryEventCounter);
            properties.put(LOW_MEMORY_ACTIVITY_NAME_PROPERTY, activityName);

            mMixpanelAPI.trackMap(LOW_MEMORY_EVENT_NAME, properties);
        }
    }

    public void trackAppSubscriptions(int subscriptionCount) {
        Map<String, Object> properties = getBasicProperties();

        properties.put(TOPIC_SUBSCRIPTION_COUNT_PROPERTY, subscriptionCount);

        mMixpanelAPI.trackMap(SUBSCRIBE_TO_TOPICS_EVENT_NAME, properties);
    }

    public void trackNotificationReceive() {
        mMixpanelAPI.trackMap(RECEIVE_NOTIFICATION_EVENT_NAME, getBasicProperties());
    }

    /**
     * Affects only events tracked after the call, since getBasicProperties reads the field each
     * time.
     */
    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setAppGuid(String appGuid) {
        mAppGuid = appGuid;
    }

    /**
     * Returns a new map on each call, so callers can add to it without touching other events.
     */
    private Map<String, Object> getBasicProperties() {
        Map<String, Object> eventProperties = new HashMap<>();

        eventProperties.put(APP_NAME_PROPERTY, mAppName);
        eventProperties.put(APP_GUID_PROPERTY, mAppGuid);

        return eventProperties;
    }

    public void flush() {
        // Asks the Mixpanel library to send its queued events now instead of waiting.
        mMixpanelAPI.flush();
    }
}
