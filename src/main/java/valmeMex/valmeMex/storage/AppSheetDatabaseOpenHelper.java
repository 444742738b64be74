/*
 * Creates four tables at version 1: two id-to-URL maps, a list of cached files per template id,
 * and the subscriptions table. The subscriptions table has a composite primary key on
 * gallery-or-app and app GUID, which forbids duplicate pairs. onUpgrade is empty, so raising
 * DATABASE_VERSION alone leaves existing tables unchanged.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: photo and file tokens, the offline cache and notification subscriptions.
 */
public class AppSheetDatabaseOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "appsheet.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Package-visible so that NotificationSubscriptionPersistenceLayer builds its queries from the
     * same names.
     */
    static final String SUBSCRIPTIONS_TABLE = "subscriptions";
    static final String GALLERY_OR_APP_COLUMN = "GalleryOrApp";
    static final String APP_GUID_COLUMN = "AppGuid";

    public AppSheetDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE assetmapping (id TEXT PRIMARY KEY, asseturl TEXT)");
        db.execSQL("CREATE TABLE fileassetmapping (id TEXT PRIMARY KEY, fileuri TEXT)");
        db.execSQL("CREATE TABLE CachedFilesForTemplate (Id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateId TEXT, Url TEXT, MimeType TEXT, FileName TEXT)");
        // The composite key is what lets insertWithOnConflict skip a pair that is already stored.
        db.execSQL("CREATE TABLE " + SUBSCRIPTIONS_TABLE + " (" + GALLERY_OR_APP_COLUMN + " TEXT NOT NULL, "
                + APP_GUID_COLUMN + " TEXT NOT NULL, PRIMARY KEY (" + GALLERY_OR_APP_COLUMN + ", " + APP_GUID_COLUMN + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
