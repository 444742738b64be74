/*
 * Small static helpers shared across the app: null and empty string checks, de-duplication, list
 * formatting, path joining, stack trace text, and two helpers that read a uri through the
 * application's content resolver. Both uri readers catch every exception and log it at debug
 * level. Instead of throwing, they fall back to the uri path or to null.
 */
package valmeMex.valmeMex.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

public final class Util {
    private Util() {
    }

    public static boolean isNullOrEmpty(@Nullable String str) {
        return str == null || str.isEmpty();
    }

    @NotNull
    public static String notNull(@Nullable String str) {
        return str == null ? "" : str;
    }

    /**
     * Drops repeated entries, keeping the first of each in its place.
     */
    public static String[] unique(String[] items) {
        // Example: {a, b, a, c} gives {a, b, c}; a null entry is kept once.
        return new LinkedHashSet<>(Arrays.asList(items)).toArray(new String[0]);
    }

    public static String stringifyCollection(Collection<String> items) {
        // Example: x and y give "[x, y]", and an empty collection gives "[]".
        return "[" + StringUtils.join(items, ", ") + "]";
    }

    /**
     * For a content uri, the display name that its provider gives; otherwise the uri's path.
     */
    public static String getPathFromUri(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // Only the display name column is requested, so column 0 is that name.
            try (Cursor cursor = AppSheetApplication.getContext().getContentResolver()
                    .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // A missing cursor, no row or a null name falls through to the path below.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Logger.logDebugException("failed to query the name of " + uri, e);
            }
        }
        // This is also reached for file and other schemes, and when the query threw.
        return uri.getPath();
    }

    /**
     * @return the bytes behind the uri as base64, or null when they cannot be read
     */
    @Nullable
    public static String getFileAsBase64String(Uri uri) {
        try (InputStream input = AppSheetApplication.getContext().getContentResolver().openInputStream(uri)) {
            // The whole stream is read into memory before encoding, so memory use grows with the
            // file's size.
            return Base64.encodeToString(IOUtils.toByteArray(input), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.logDebugException("failed to read file as base64: " + uri, e);
            return null;
        }
    }

    public static String combinePaths(String first, String second) {
        // Joins with the platform separator; a second part that starts with a separator is still
        // appended, so "a" and "/b" give "a/b".
        return new File(first, second).getPath();
    }

    public static boolean isAbsolutePath(String path) {
        return new File(path).isAbsolute();
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        // Gives the same text that printStackTrace prints, including any causes.
        return writer.toString();
    }

    public static void run(@Nullable Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
