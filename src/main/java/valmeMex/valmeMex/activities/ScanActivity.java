/*
 * Starts the camera capture intent at the first creation and decodes the returned picture with
 * ZXing's MultiFormatReader. When a barcode is decoded, it sets RESULT_OK with the text and with
 * the caller's callback extra copied unchanged. On cancel, a missing picture or no barcode it
 * finishes without setting a result, so the caller receives RESULT_CANCELED. If no camera app
 * exists, it shows a toast and finishes.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;

/**
 * Asks the camera app for a picture and returns the text of the barcode in it, with the caller's
 * callback, in the extras "text" and "callback".
 */
public class ScanActivity extends Activity {
    public static final String EXTRA_CALLBACK = "callback";
    public static final String EXTRA_TEXT = "text";
    /**
     * Only one request is ever started, so onActivityResult does not check this code.
     */
    private static final int CAPTURE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the capture is already pending and must not be started a second time.
        if (savedInstanceState != null) {
            return;
        }
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(getPackageManager()) == null) {
            Toaster.displayToast(getString(R.string.scan_no_camera));
            finish();
            return;
        }
        startActivityForResult(captureIntent, CAPTURE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without EXTRA_OUTPUT the camera app returns only a small thumbnail Bitmap under the
        // "data" extra. A cancelled capture or a missing extra leaves picture null.
        Bitmap picture = resultCode == RESULT_OK && data != null && data.getExtras() != null
                ? (Bitmap) data.getExtras().get("data") : null;
        if (picture != null) {
            String text = decode(picture);
            if (text != null) {
                Intent result = new Intent();
                result.putExtra(EXTRA_CALLBACK, getIntent().getStringExtra(EXTRA_CALLBACK));
                result.putExtra(EXTRA_TEXT, text);
                setResult(RESULT_OK, result);
            } else {
                Toaster.displayToast(getString(R.string.scan_no_barcode));
            }
        }
        finish();
    }

    private static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // One ARGB int per pixel, in rows of width entries; a 160 by 120 thumbnail gives 19200
        // entries.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // HybridBinarizer turns the luminance values into black and white. decode tries each
            // supported format and throws NotFoundException when none matches.
            return new MultiFormatReader()
                    .decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))))
                    .getText();
        } catch (NotFoundException e) {
            Logger.logDebug("no barcode found in the picture");
            return null;
        }
    }
}
