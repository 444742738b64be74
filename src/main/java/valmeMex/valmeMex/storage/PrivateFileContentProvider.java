/*
 * Shares chosen private files with other apps as read-only content uris. allowFile records the
 * file's absolute path in a process-wide synchronized set and builds a content uri whose path is
 * that same absolute path, so it must run before the uri is handed out. openFile accepts a uri
 * only when its path is exactly in that set, and opens the file read-only whatever mode is asked
 * for. getType guesses the MIME type from the file name; query returns no rows and every write
 * throws.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Lets other apps read, and only read, the private files that allowFile was called for.
 */
public class PrivateFileContentProvider extends ContentProvider {
    /**
     * Authority put into every uri that allowFile builds; DiagnosticsLoginShortcutTest builds a
     * uri by hand with the same string.
     */
    private static final String AUTHORITY = "valmeMex.valmeMex.privatefiles";
    /**
     * Entries are only ever added, never removed, so a shared file stays readable until the
     * process ends; the synchronized wrapper lets allowFile and openFile run on different threads.
     */
    private static final Set<String> allowedPaths = Collections.synchronizedSet(new HashSet<String>());

    /**
     * @return the content uri under which the file at the path can be read
     */
    public static Uri allowFile(String path) {
        // Making the path absolute makes the stored entry equal the uri path that openFile checks
        // later; a relative name is resolved against the working directory.
        String absolutePath = new File(path).getAbsolutePath();
        allowedPaths.add(absolutePath);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(absolutePath).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        // This is an exact string match, so any other file, even in the same directory, gets
        // FileNotFoundException, as the diagnostics test checks.
        if (path == null || !allowedPaths.contains(path)) {
            throw new FileNotFoundException("file is not shared: " + uri);
        }
        // The requested mode is ignored, so the descriptor is always read-only.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String type = URLConnection.guessContentTypeFromName(uri.getPath());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null cursor makes Util.getPathFromUri fall back to the uri path instead of a display
        // name.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
