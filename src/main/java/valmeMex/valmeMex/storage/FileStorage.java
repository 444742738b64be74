/*
 * Stores a mapping from file asset tokens to file Uris in the SQLite table fileassetmapping. Each
 * call opens its own database helper and connection and closes them before returning, so no
 * connection is held between calls and the singleton carries no state.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

public class FileStorage {
    private static FileStorage instance;
    private static final Object singletonLocker = new Object();

    private FileStorage(){
    }

    public static FileStorage getInstance(){
        synchronized (singletonLocker) {
            if (instance == null){
                instance = new FileStorage();
            }
        }
        return instance;
    }

    /**
     * Inserts a new row with both values bound as strings. The table's constraints decide what
     * happens when the token already exists.
     */
    public void setUriForToken(Context context, String fileAssetToken, Uri fileUri) {
        AppSheetDatabaseOpenHelper dbHelper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        SQLiteStatement insertTokenStatement = database.compileStatement("insert into fileassetmapping (id, fileuri) values (? ,?)");
        insertTokenStatement.bindAllArgsAsStrings(new String[]{fileAssetToken, fileUri.toString()});

        insertTokenStatement.execute();
        insertTokenStatement.close();

        database.close();
        dbHelper.close();
    }

    public Uri getUriForToken(Context context, String fileAssetToken) {
        try {
            AppSheetDatabaseOpenHelper dbHelper = new AppSheetDatabaseOpenHelper(context);
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            SQLiteStatement selectTokenStatement = database.compileStatement("select fileuri from fileassetmapping where id=?");
            selectTokenStatement.bindString(1, fileAssetToken);

            String uriString;
            try {
                // simpleQueryForString throws SQLiteDoneException when no row matches, and the
                // outer catch turns that into a null result. The finally block closes the
                // statement and database in either case.
                uriString = selectTokenStatement.simpleQueryForString();
            } finally {
                selectTokenStatement.close();
                database.close();
                dbHelper.close();
            }

            return Uri.parse(uriString);
        } catch (SQLiteDoneException e) {
            return null;
        }
    }
}
