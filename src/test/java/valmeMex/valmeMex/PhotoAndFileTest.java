/*
 * Tests the page's photo, file and scan commands with native Robolectric graphics. Each command
 * starts a camera, gallery, file picker or scanner intent, the test sends a result back, and then
 * checks the callback script, the data stored under a token, and any toasts. app() registers fake
 * handlers so that outgoing intents resolve, and content input streams registered on the resolver
 * supply the bytes the app reads. camera() needs a launched activity and leaves the processed
 * camera file in the photo field for later checks.
 */
package valmeMex.valmeMex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import valmeMex.valmeMex.activities.ScanActivity;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAndFileTest extends AppTest {
    /** Stands in for the system's media provider, which Android asks to scan the camera's output file (target API < 30): keeps its file uri. */
    public static class Media extends PrivateFileContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
    }

    /**
     * The camera output file set by camera(); tests read it after the app has processed the photo.
     */
    private File photo;

    private void app(Intent intent) {
        // Makes intents that match this one resolve to a fake activity, so the app finds a handler
        // and starts it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.A";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent next() {
        // The intent of the next startActivityForResult.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void result(Intent request, int code, Intent data) {
        // Delivers a result for the request as if it came back from that activity, then idles so
        // the app handles it.
        shadowOf(activity).receiveResult(request, code, data);
        idle();
    }

    private void stream(Uri uri, InputStream input) {
        shadowOf(activity.getContentResolver()).registerInputStream(uri, input);
    }

    private static byte[] jpeg() {
        // A solid red 40x20 JPEG at quality 90. Width is twice the height, so a rotation shows up
        // in the dimensions.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Bitmap bitmap(Object base64) {
        // Takes Object because page() returns Object, and decodes the base64 text to a Bitmap.
        byte[] bytes = Base64.decode((String) base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** takePhoto with permissions granted; the camera writes a 40x20 JPEG whose EXIF says to turn it by 90 degrees. */
    private Intent camera() throws IOException {
        launch();
        // Registers Media under the media store authority, so that a scan request sent there
        // reaches it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        app(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        page("takePhoto", "cb({0})");
        Intent camera = next();
        // EXTRA_OUTPUT is where the camera is asked to write, and the test writes the picture
        // there itself.
        photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), jpeg());
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Sets the EXIF orientation to rotate 90, which the app has to apply.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        return camera;
    }

    private String photoTaken() throws IOException {
        // The camera returns OK, and the token is what returnPhoto then yields.
        result(camera(), RESULT_OK, null);
        return (String) page("returnPhoto");
    }

    @Test
    public void takePhotoTurnsTheCameraPictureUprightAndCallsBackWithItsToken() throws IOException {
        String token = photoTaken();
        assertEquals("cb('" + token + "')", lastScript());
        // The stored file name contains the token, and the first broadcast carries the photo's
        // file uri.
        assertTrue(photo.getName().contains(token));
        assertEquals(Uri.fromFile(photo), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData());
        Bitmap upright = BitmapFactory.decodeFile(photo.getPath());
        // Width and height are swapped from 40x20, so the pixels were turned as the EXIF asked.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());

        // A cancelled capture gives a toast.
        page("takePhoto", "cb({0})");
        result(next(), RESULT_CANCELED, null);
        assertEquals("Failed to save image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoSourcePickerAndRefusedPermissions() {
        launch();
        page("takePhoto", "cb({0})");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Refusing all three requested permissions (-1 is PERMISSION_DENIED) shows the explanatory
        // dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
        idle();
        assertEquals(activity.getString(R.string.permission_not_granted_camera_and_storage_dialog_subtitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        app(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // With the gallery enabled, takePhoto offers three items first, and item 1 picks from the
        // gallery.
        page("setGalleryEnabledForImagePicker", true);
        page("takePhoto", "cb({0})");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[]{"Take a photo", "Choose an existing photo", "Cancel"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registers the picked image's bytes, so reading that content uri returns them.
        stream(picked, new ByteArrayInputStream(jpeg()));
        result(next(), RESULT_OK, new Intent().setData(picked));
        String token = (String) page("returnPhoto");
        assertEquals("cb('" + token + "')", lastScript());
        // The picked image comes back at its original width of 40.
        assertEquals(40, bitmap(page("getBase64Photo", token)).getWidth());
    }

    @Test
    public void returnPhotoOnceAndGetBase64PhotoNoWiderThanTheMaximum() throws IOException {
        String token = photoTaken();
        assertNotNull(token);
        // returnPhoto gives the token once; a second call returns null.
        assertNull(page("returnPhoto"));
        // With a maximum of 10, the upright 20x40 photo is sent at most 10 wide, with the 1:2
        // ratio kept.
        page("setMaxImageResolution", "10");
        Bitmap sent = bitmap(page("getBase64Photo", token));
        assertTrue(sent.getWidth() <= 10);
        assertEquals(2 * sent.getWidth(), sent.getHeight());
    }

    @Test
    public void storedPhotosAreServedToThePageByToken() throws Exception {
        // A request for /photo/ plus the token on the page's host is answered with the stored JPEG
        // bytes.
        String url = "https://www.appsheet.com/photo/" + photoTaken();
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        assertEquals("image/jpeg", response.getMimeType());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), IOUtils.toByteArray(response.getData()));
    }

    @Test
    public void chooseFileCallsBackWithTokenAndNameAndGetBase64PhotoGivesItsBytes() {
        launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        app(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE));
        page("chooseFile", "cf('{0}', '{1}')");
        // The file name has an apostrophe, which the callback must escape.
        Uri file = Uri.parse("content://downloads/documents/it's.txt");
        stream(file, new ByteArrayInputStream("some notes".getBytes()));
        result(next(), RESULT_OK, new Intent().setData(file));
        String token = (String) page("returnPhoto");
        // {0} becomes the token and {1} the file name, with ' written as \'.
        assertEquals("cf('" + token + "', 'it\\'s.txt')", lastScript());
        assertEquals(Base64.encodeToString("some notes".getBytes(), Base64.NO_WRAP), page("getBase64Photo", token));

        // Registers the same uri again with a stream that fails on every read. getBase64Photo then
        // returns an empty string and shows a toast.
        stream(file, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        });
        assertEquals("", page("getBase64Photo", token));
        assertEquals("error occurred while uploading a file/image", ShadowToast.getTextOfLatestToast());

        page("chooseFile", "cf('{0}', '{1}')");
        // A cancelled file choice gives a toast.
        result(next(), RESULT_CANCELED, null);
        assertEquals("Error while choosing file", ShadowToast.getTextOfLatestToast());
    }

    private Intent scan(int resultCode, Intent data) {
        // Runs a scan end to end: it starts scanCode, builds ScanActivity from the started intent,
        // gives it a camera result, and passes ScanActivity's own result code and intent back to
        // the main activity.
        page("scanCode", "sc('{0}')");
        Intent start = next();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, start).setup().get();
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, resultCode, data);
        result(start, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return start;
    }

    @Test
    public void scanCodeCallsBackWithTheDecodedTextEscaped() throws Exception {
        launch();
        app(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // A QR code for text with both quote kinds is drawn pixel by pixel into a 120x120 bitmap
        // and sent as the camera's data extra.
        BitMatrix code = new QRCodeWriter().encode("it's \"ok\"", BarcodeFormat.QR_CODE, 120, 120);
        Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 120; y++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        scan(RESULT_OK, new Intent().putExtra("data", picture));
        // Both kinds of quote are escaped with a backslash inside the single-quoted callback
        // argument.
        assertEquals("sc('it\\'s \\\"ok\\\"')", lastScript());

        // A cancelled scan adds no script.
        int scripts = scripts().size();
        scan(RESULT_CANCELED, null);
        assertEquals(scripts, scripts().size());
    }
}
