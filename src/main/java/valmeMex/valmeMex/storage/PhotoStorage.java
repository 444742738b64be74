/*
 * Creates photo files in a named subfolder of the public Pictures directory and records each under
 * a random UUID token in the assetmapping table. Later calls resolve a token back to its stored
 * path or content URI, to open a stream or load a resized bitmap. Every database method opens its
 * own connection and closes it before returning.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import valmeMex.valmeMex.util.BitmapUtil;

public class PhotoStorage {

    private static PhotoStorage instance;
    private static final Object singletonLocker = new Object();

    private File photoStorageDirectory;

    private PhotoStorage() {
    }

    /**
     * The first call creates the instance and resolves the directory, all under the lock.
     */
    public static PhotoStorage getInstance(Context context) {
        synchronized (singletonLocker) {
            if (instance == null) {
                instance = new PhotoStorage();
                instance.initializePhotoStorageDirectory(context);
            }
        }

        return instance;
    }

    private void initializePhotoStorageDirectory(Context context) {
        // mkdirs also creates any missing parent directories.
        photoStorageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AppSheet");
        if (!photoStorageDirectory.exists()) {
            photoStorageDirectory.mkdirs();
        }
    }

    /**
     * Resolves the directory again first, so it is recreated if it was removed. Only the path is
     * recorded; no file is written on disk. For example, a token t gives Track_t.jpg.
     */
    public FileTokenPair createUniqueFile(Context context) {
        initializePhotoStorageDirectory(context);
        String token = UUID.randomUUID().toString();
        File file = generateFileForToken(token);
        setFilePathForToken(context, token, file.getAbsolutePath());
        return new FileTokenPair(file, token);
    }

    /**
     * Stores any path or URI for the token, which is how callers register non-file locations such
     * as content URIs.
     */
    public void setFilePathForToken(Context context, String token, String path) {
        AppSheetDatabaseOpenHelper sqlOpenHelper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();
        SQLiteStatement cmd = db.compileStatement("insert into assetmapping (id, asseturl) values (? ,?)");
        cmd.bindAllArgsAsStrings(new String[]{token, path});
        cmd.execute();
        cmd.close();
        db.close();
        sqlOpenHelper.close();
    }

	public InputStream openPhotoForToken(Context context, String token) throws FileNotFoundException {
		final String filePath = getFilePathOrUriForToken(context, token);
		if (filePath.startsWith("content://")) {
			return context.getContentResolver().openInputStream(Uri.parse(filePath));
		}
		else {
			return new FileInputStream(filePath);
		}
	}

	public Bitmap getBitmapForToken(Context context, String token, int maxDimension) throws IOException
	{
		return BitmapUtil.loadResizedBitmap(openPhotoForToken(context, token), maxDimension);
	}

    public Bitmap getBitmapForToken(Context context, String token) throws IOException
    {
        return getBitmapForToken(context, token, -1);
    }

    /**
     * simpleQueryForString throws SQLiteDoneException when the token has no row. The finally block
     * closes everything on both paths.
     */
    public String getFilePathOrUriForToken(Context context, String token) {
        AppSheetDatabaseOpenHelper sqlOpenHelper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase db = sqlOpenHelper.getReadableDatabase();
        SQLiteStatement cmd = db.compileStatement("select asseturl from assetmapping where id=?");
        cmd.bindString(1, token);
        try {
            return cmd.simpleQueryForString();
        } finally {
            cmd.close();
            db.close();
            sqlOpenHelper.close();
        }
    }

    /**
     * The file name is Track_ followed by the token and .jpg.
     */
    private File generateFileForToken(String id) {
        return new File(photoStorageDirectory, String.format("Track_%s.jpg", id));
    }

    public static class FileTokenPair {
        private File file;
        private String token;

        public FileTokenPair(File file, String token) {
            this.file = file;
            this.token = token;
        }

        public File getFile() {
            return file;
        }

        public String getToken() {
            return token;
        }
    }
}
