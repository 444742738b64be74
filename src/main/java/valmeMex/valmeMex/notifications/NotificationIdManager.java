/*
 * Reads the next id from private preferences, starting at 0, and writes id plus one with commit
 * before returning, so the increment reaches storage before the id is used. synchronized stops two
 * callers in the process from receiving the same id.
 */
package valmeMex.valmeMex.notifications;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out notification ids that stay unique across restarts.
 */
public final class NotificationIdManager {
    private static final String PREFERENCES_NAME = "notification_ids";
    private static final String NEXT_ID_KEY = "next_id";

    private NotificationIdManager() {
    }

    public static synchronized int getNextIntegerId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int id = preferences.getInt(NEXT_ID_KEY, 0);
        preferences.edit().putInt(NEXT_ID_KEY, id + 1).commit();
        return id;
    }
}
