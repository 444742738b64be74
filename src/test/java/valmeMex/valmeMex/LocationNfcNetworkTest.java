/*
 * Robolectric tests of location updates, page geolocation prompts, NFC scanning and network
 * callbacks. They drive the app through the JeeneeAndroid bridge with page() and check the scripts
 * the web view evaluates. Play services does not run here, so location fixes are handed straight
 * to the callback stored in the LocationManager singleton, and private fields are read by
 * reflection to see which listener is registered. NFC scans replay the pending intent the adapter
 * was given as a discovered tag. Network changes are faked through the connectivity shadow and a
 * broadcast.
 */
package valmeMex.valmeMex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.webkit.GeolocationPermissions;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationNfcNetworkTest extends AppTest {
    /**
     * Reads a private field by name; only fields declared on the object's own class are found, not
     * inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Hands a fix to LocationManager as Play services' location would. */
    private static void deliver(Location location) throws Exception {
        ((LocationCallback) field(LocationManager.getInstance(), "mLocationCallbacks"))
                .onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    private static void awaitLog(String text) throws Exception {
        // Polls up to 200 times, each round sleeping 50 ms and draining the background thread
        // twice, for text that reaches the log asynchronously.
        for (int i = 0; i < 200 && !Logger.getLogFromBeginningUNSAFE().contains(text); i++) {
            Thread.sleep(50);
            awaitBackgroundThread();
            awaitBackgroundThread();
        }
        assertTrue(Logger.getLogFromBeginningUNSAFE().contains(text));
    }

    private LocationManager.OnLocationUpdateListener locationListener() throws Exception {
        // The bridge keeps its location listener in a private field, and the tests compare it with
        // the one LocationManager holds.
        return (LocationManager.OnLocationUpdateListener) field(shadowOf(webView).getJavascriptInterface("JeeneeAndroid"), "locationUpdateListener");
    }

    /** Starts a scan; gives the intent that a tag brings. */
    private Intent scan(NdefRecord... records) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        // The callback template has {0} where the tag data goes.
        page("startNFCScan", "tag('{0}')");
        // The saved intent inside the adapter's pending intent is reused, with the NDEF discovered
        // action, as the tag's delivery.
        Intent intent = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent().setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // With no records, the intent carries no message extra at all.
        return records.length == 0 ? intent : intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
    }

    private String toast() {
        idle();
        // Idles first so that a toast posted to the main looper has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void locationUpdatesReachTheCallbackAsJsonUntilStopped() throws Exception {
        // Fine location is granted before launch, so starting updates requests no permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        page("startLocationUpdates", "loc({0})");
        // no Play services app here: the settings check fails on the main looper
        awaitLog("Location failure: OTHER\t17:");
        // After the settings failure, the bridge's listener is still the one registered with
        // LocationManager.
        assertSame(locationListener(), field(LocationManager.getInstance(), "mListener"));
        Location location = new Location("fused");
        location.setLatitude(1.5);
        location.setLongitude(-2.25);
        location.setAltitude(3);
        location.setAccuracy(4);
        location.setSpeed(5);
        location.setBearing(6);
        location.setTime(7);
        deliver(location);
        // Each fix reaches the page as JSON inside the template, with altitude, accuracy, speed
        // and bearing as decimals and time as a whole number.
        assertEquals("loc('{\"latitude\":1.5,\"longitude\":-2.25,\"altitude\":3.0,\"accuracy\":4.0,"
                + "\"speed\":5.0,\"bearing\":6.0,\"time\":7}')", lastScript());
        page("stopLocationUpdates");
        int count = scripts().size();
        deliver(location);
        // After stop, a fix evaluates no new script.
        assertEquals(count, scripts().size());
        page("startLocationUpdates", "loc({0})");
        // Destroying the activity also stops the updates started again just before, so this fix
        // adds no script either.
        controller.pause().stop().destroy();
        deliver(location);
        assertEquals(count, scripts().size());
    }

    @Test
    public void pageGeolocationIsAllowedOnlyWithTheLocationPermission() {
        launch();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        // The first prompt comes without the permission, so the app requests it, and the denial
        // answers the callback with allow and retain both false.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a.example", callback);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission already granted, the second prompt is answered at once, allowing the
        // origin and remembering it.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://b.example", callback);
        assertEquals("[https://a.example false false, https://b.example true true]", answers.toString());
    }

    @Test
    public void refusedPermissionShowsTheDialogAndSettingsFailureAsksForTheChange() throws Exception {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        launch();
        // Interval 2 and fastest 1 are in seconds, and the mode is 3; without the permission, the
        // call first requests fine location.
        page("startLocationUpdates", "loc({0})", 2L, 1L, 3);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(fine, asked.requestedPermissions[0]);
        // The denial shows a dialog whose message is the location permission subtitle string.
        activity.onRequestPermissionsResult(asked.requestCode, new String[]{fine}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.permission_not_granted_location_dialog_subtitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine);
        // An immutable pending intent for the location settings screen serves as the resolution of
        // the settings failure.
        PendingIntent settings = PendingIntent.getActivity(activity, 0, new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), PendingIntent.FLAG_IMMUTABLE);
        // A settings failure with a resolvable exception makes the activity start the exception's
        // resolution for a result.
        locationListener().onLocationFailure(LocationManager.LocationError.LOCATION_SETTINGS,
                new ResolvableApiException(new Status(6, "settings", settings)));
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(settings.getIntentSender(), request.intentSender);
        // Stopping clears the LocationManager listener, so the checks below show what each
        // activity result does to it.
        LocationManager.getInstance().stopLocationUpdates();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled result leaves the listener cleared.
        assertNull(field(LocationManager.getInstance(), "mListener"));
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        // An OK result starts updates again with the bridge's listener.
        assertSame(locationListener(), field(LocationManager.getInstance(), "mListener"));
        // The restarted updates reach the task failure this environment gives, and that failure is
        // logged.
        awaitLog("LocationManager: task failed: 17:");
    }

    @Test
    public void locationParametersMapSecondsToMillisAndModesToPriorities() {
        // LocationRequest's no power, low power, balanced, high accuracy
        int[] priorities = {105, 104, 102, 100, 102, 102};
        // Modes 4 and -1 lie outside 0 to 3 and map to 102, the same priority as mode 2.
        int[] modes = {0, 1, 2, 3, 4, -1};
        for (int i = 0; i < modes.length; i++) {
            LocationConfigurationParams params = new LocationConfigurationParams(2, 1, modes[i]);
            // Seconds are multiplied by 1000, so 2 gives 2000 ms and 1 gives 1000 ms.
            assertEquals(2000, params.interval);
            assertEquals(1000, params.fastestInterval);
            assertEquals(priorities[i], params.priorityMode);
        }
    }

    @Test
    public void nfcScanNeedsAnEnabledAdapterAndGivesTextRecordsToTheCallback() {
        launch();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // With the NFC feature declared but no adapter hardware, the scan shows the unsupported
        // toast.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        page("startNFCScan", "tag('{0}')");
        assertEquals("Your device does not support NFC", toast());
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // An adapter that is present but disabled gives a different toast.
        shadowOf(adapter).setEnabled(false);
        page("startNFCScan", "tag('{0}')");
        assertEquals("NFC is disabled in your device's settings", toast());

        // Records: a uri, an English text containing an apostrophe and double quotes, and a German
        // text.
        Intent tag = scan(NdefRecord.createUri("https://a.example"), NdefRecord.createTextRecord("en", "it's \"ok\""), NdefRecord.createTextRecord("de", "ja"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing() && activity.getString(R.string.nfc_dialog_title).equals(shadowOf(dialog).getTitle()));
        // The scan turns on foreground dispatch for this activity while its dialog shows.
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        controller.newIntent(tag);
        // Only the text records are passed, each as a language and a record. The JSON is escaped
        // again for the single-quoted script string: each double quote and backslash gets a
        // backslash, and the apostrophe becomes \'.
        assertEquals("tag('[{\\\"language\\\":\\\"en\\\",\\\"record\\\":\\\"it\\'s \\\\\\\"ok\\\\\\\"\\\"},"
                + "{\\\"language\\\":\\\"de\\\",\\\"record\\\":\\\"ja\\\"}]')", lastScript());
    }

    @Test
    public void nfcTagsWithoutTextGiveToastsAndLinksOpenOnlyOnTheAppHost() {
        launch();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        int count = scripts().size();
        // A tag with no NDEF message gives the no-records toast.
        controller.newIntent(scan());
        assertEquals(activity.getString(R.string.nfc_error_no_records), toast());
        // A well-known text record with an empty payload cannot be read and gives the general
        // error toast.
        controller.newIntent(scan(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[0])));
        assertEquals(activity.getString(R.string.nfc_error_general), toast());
        // Neither bad tag evaluates a script.
        assertEquals(count, scripts().size());

        Intent link = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // A link whose appGuid is the white-label id loads a url with from set to that id, and the
        // url keeps the #view fragment.
        controller.newIntent(link.setData(Uri.parse("appsheet://app?appGuid=" + WHITE_LABEL_APP_ID + "#view")));
        assertTrue(loadedUrl(), loadedUrl().contains("&from=" + WHITE_LABEL_APP_ID + "&") && loadedUrl().endsWith("#view"));
        controller.newIntent(link.setData(Uri.parse("appsheet://app?appGuid=G1#view2")));
        // The loaded url still ends in #view, not #view2, so the link for the other guid was not
        // loaded.
        assertTrue(loadedUrl(), loadedUrl().endsWith("#view"));
        // An https start link on the host the app accepts is loaded as given, while the same path
        // on another host leaves the last url unchanged.
        controller.newIntent(link.setData(Uri.parse("https://www.appsheet.com/start/G2")));
        assertEquals("https://www.appsheet.com/start/G2", loadedUrl());
        controller.newIntent(link.setData(Uri.parse("https://other.example/start/G3")));
        assertEquals("https://www.appsheet.com/start/G2", loadedUrl());
    }

    @Test
    public void leavingTheActivityStopsTheScanAndClosesItsDialog() {
        launch();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The scan is started with no tag delivered, so only its dialog is checked.
        scan();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause();
        // Pausing closes the scan dialog and turns foreground dispatch off for the activity.
        assertFalse(dialog.isShowing());
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getDisabledActivity());
    }

    @Test
    public void networkCallbackRunsAsTheDeviceGoesOfflineAndOnline() {
        launch();
        page("setOnNetworkConnectivityChangedListener", "net({0})");
        // Offline first, then online; each state is set as the active Wi-Fi network before the
        // broadcast.
        for (NetworkInfo.State state : new NetworkInfo.State[]{NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED}) {
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
            // The connectivity broadcast makes the app call the page's callback with whether the
            // device is now connected.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            // Disconnected gives net(false) and connected gives net(true).
            assertEquals("net(" + (state == NetworkInfo.State.CONNECTED) + ")", lastScript());
        }
    }
}
