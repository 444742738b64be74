/*
 * Keeps (gallery-or-app, app GUID) rows in the subscriptions table and works out which apps'
 * topics change when one entry's list is replaced. Each public method opens its own database
 * connection, closes it before returning, and is synchronized on this instance, so the read and
 * the rewrite in an update are not interleaved with another call on the same object.
 * updateSubscriptionsInDatabase only returns a SubscriptionDelta and subscribes nothing itself.
 * doListSubscriptions serves the notification dumpapp plugin.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.PrintStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valmeMex.valmeMex.debug.NotificationDumpAppPlugin;
import valmeMex.valmeMex.util.Util;

import static valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper.APP_GUID_COLUMN;
import static valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper.GALLERY_OR_APP_COLUMN;
import static valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper.SUBSCRIPTIONS_TABLE;

/**
 * Stores which apps each gallery (or app) subscribed to for notifications. An app's topics stay
 * subscribed while any gallery or app still lists it.
 */
public class NotificationSubscriptionPersistenceLayer implements NotificationDumpAppPlugin.NotificationDumpAppPluginListener {
    private final Context context;

    public NotificationSubscriptionPersistenceLayer(Context context) {
        this.context = context;
    }

    /**
     * The result of one update: apps that no entry held before, and apps that no entry holds any
     * more.
     */
    public static class SubscriptionDelta {
        private final Collection<String> toSubscribeTo;
        private final Collection<String> toUnsubscribeFrom;

        SubscriptionDelta(Collection<String> toSubscribeTo, Collection<String> toUnsubscribeFrom) {
            this.toSubscribeTo = toSubscribeTo;
            this.toUnsubscribeFrom = toUnsubscribeFrom;
        }

        public Collection<String> getToSubscribeTo() {
            return toSubscribeTo;
        }

        public Collection<String> getToUnsubscribeFrom() {
            return toUnsubscribeFrom;
        }
    }

    /**
     * Subscribes the app to its own notifications.
     */
    public synchronized void subscribeForNotifications(String appId) {
        // The app is stored under itself as the key, so a gallery that later drops this app finds
        // it held elsewhere and does not list it for unsubscribing.
        SQLiteDatabase db = new AppSheetDatabaseOpenHelper(context).getWritableDatabase();
        insert(db, appId, appId);
        db.close();
    }

    /**
     * Replaces the apps stored for the gallery or app with the given ones.
     * @return the apps that no entry held before, and the apps that no entry holds any more
     */
    public synchronized SubscriptionDelta updateSubscriptionsInDatabase(String galleryOrApp, List<String> appGuids) {
        SQLiteDatabase db = new AppSheetDatabaseOpenHelper(context).getWritableDatabase();
        Map<String, Set<String>> subscriptions = readSubscriptions(db);
        // The target's old entry is removed from the map, so what remains is only what other
        // entries hold.
        Set<String> previous = subscriptions.containsKey(galleryOrApp) ? subscriptions.remove(galleryOrApp) : new LinkedHashSet<String>();
        Set<String> heldElsewhere = new LinkedHashSet<>();
        for (Set<String> apps : subscriptions.values()) {
            heldElsewhere.addAll(apps);
        }

        // Example: previous {A,B}, new {B,C}, held elsewhere {C}. Subscribe: {B,C} minus {A,B} is
        // {C}, and minus {C} is empty, because C is already held by another entry. Unsubscribe:
        // {A,B} minus {B,C} is {A}, and minus {C} stays {A}.
        Set<String> toSubscribeTo = new LinkedHashSet<>(appGuids);
        toSubscribeTo.removeAll(previous);
        toSubscribeTo.removeAll(heldElsewhere);
        Set<String> toUnsubscribeFrom = new LinkedHashSet<>(previous);
        toUnsubscribeFrom.removeAll(appGuids);
        toUnsubscribeFrom.removeAll(heldElsewhere);

        // The delete and the inserts form one transaction, so a failure leaves the old rows in
        // place instead of an emptied entry.
        db.beginTransaction();
        try {
            db.delete(SUBSCRIPTIONS_TABLE, GALLERY_OR_APP_COLUMN + " = ?", new String[]{galleryOrApp});
            for (String appGuid : appGuids) {
                insert(db, galleryOrApp, appGuid);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        // The delta comes from the state read before the write. An empty appGuids list deletes the
        // entry, and every old app not held elsewhere is returned for unsubscribing.
        return new SubscriptionDelta(toSubscribeTo, toUnsubscribeFrom);
    }

    @Override
    public synchronized void doListSubscriptions(PrintStream writer) {
        SQLiteDatabase db = new AppSheetDatabaseOpenHelper(context).getReadableDatabase();
        Map<String, Set<String>> subscriptions = readSubscriptions(db);
        db.close();
        // An empty table prints this single line; the loop below then prints nothing.
        if (subscriptions.isEmpty()) {
            writer.println("no subscriptions");
        }
        for (Map.Entry<String, Set<String>> entry : subscriptions.entrySet()) {
            writer.println(entry.getKey() + ": " + Util.stringifyCollection(entry.getValue()));
        }
    }

    private static void insert(SQLiteDatabase db, String galleryOrApp, String appGuid) {
        ContentValues values = new ContentValues();
        values.put(GALLERY_OR_APP_COLUMN, galleryOrApp);
        values.put(APP_GUID_COLUMN, appGuid);
        // CONFLICT_IGNORE skips a pair that is already stored, so a duplicate in appGuids or a
        // repeated subscribe adds no row and raises no error.
        db.insertWithOnConflict(SUBSCRIPTIONS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private static Map<String, Set<String>> readSubscriptions(SQLiteDatabase db) {
        Map<String, Set<String>> subscriptions = new LinkedHashMap<>();
        // Rows are ordered by key and then by rowid, so each set keeps the order in which its apps
        // were inserted.
        try (Cursor cursor = db.query(SUBSCRIPTIONS_TABLE, new String[]{GALLERY_OR_APP_COLUMN, APP_GUID_COLUMN},
                null, null, null, null, GALLERY_OR_APP_COLUMN + ", rowid")) {
            while (cursor.moveToNext()) {
                String galleryOrApp = cursor.getString(0);
                if (!subscriptions.containsKey(galleryOrApp)) {
                    subscriptions.put(galleryOrApp, new LinkedHashSet<String>());
                }
                subscriptions.get(galleryOrApp).add(cursor.getString(1));
            }
        }
        return subscriptions;
    }
}
