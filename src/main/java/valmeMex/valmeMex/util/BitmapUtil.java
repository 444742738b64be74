/*
 * Static image helpers built on Android's BitmapFactory. They turn a JPEG upright according to its
 * EXIF tag by rewriting it in place, encode a bitmap as base64 JPEG, and decode a stream scaled
 * down to a maximum side. All JPEG output uses the same quality.
 */
package valmeMex.valmeMex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtil {
    private static final int JPEG_QUALITY = 90;

    private BitmapUtil() {
    }

    /**
     * Rewrites the JPEG at the path upright, as its EXIF orientation says it should be shown.
     */
    public static void rotateToCorrectOrientation(String path) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            // Normal, missing and mirrored orientations all leave the file untouched.
            default:
                return;
        }
        // Decoding happens only when a rotation is needed, so files that are already upright are
        // never re-encoded.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("failed to decode image: " + path);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels. For 90 or 270 degrees the width and height swap,
        // so a 400x300 image becomes 300x400.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The original file is overwritten, so the rotation now lives in the pixels themselves.
        try (FileOutputStream output = new FileOutputStream(path)) {
            rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
        }
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
        // NO_WRAP gives a single line with no line breaks inserted.
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes the stream and scales it down so neither side exceeds maxDimension; -1 keeps its size.
     */
    public static Bitmap loadResizedBitmap(InputStream input, int maxDimension) throws IOException {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(input);
        } finally {
            // The stream is closed here even when decoding throws, so the caller gives up
            // ownership of it.
            input.close();
        }
        if (bitmap == null) {
            throw new IOException("failed to decode image");
        }
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A maxDimension of zero or below, including -1, keeps the decoded size.
        if (maxDimension <= 0 || largest <= maxDimension) {
            return bitmap;
        }
        // Example: 4000x3000 with maxDimension 1000 gives a scale of 0.25 and a 1000x750 result,
        // keeping the aspect ratio up to rounding.
        float scale = (float) maxDimension / largest;
        return resizeBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
