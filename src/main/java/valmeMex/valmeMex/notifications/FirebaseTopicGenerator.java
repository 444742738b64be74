/*
 * Builds topic names from the app GUID, an underscore and the NotificationType constant name; GUID
 * abc with UI gives abc_UI. The list for one GUID covers every type, and the list for several
 * GUIDs follows their iteration order.
 */
package valmeMex.valmeMex.notifications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Names the firebase topics of an app: one per notification type.
 */
public final class FirebaseTopicGenerator {
    private FirebaseTopicGenerator() {
    }

    public static String convertAppGuidToTopic(String appGuid, NotificationType notificationType) {
        return appGuid + "_" + notificationType.name();
    }

    public static List<String> getTopicsForAppGuid(String appGuid) {
        List<String> topics = new ArrayList<>();
        for (NotificationType notificationType : NotificationType.values()) {
            topics.add(convertAppGuidToTopic(appGuid, notificationType));
        }
        return topics;
    }

    public static List<String> convertAppGuidsToTopics(Collection<String> appGuids) {
        List<String> topics = new ArrayList<>();
        for (String appGuid : appGuids) {
            topics.addAll(getTopicsForAppGuid(appGuid));
        }
        return topics;
    }
}
