package valmeMex.valmeMex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.common.api.ResolvableApiException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.data.LocationModel;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.AssetHelper;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.DynanmicShortcutsManager;
import valmeMex.valmeMex.helpers.GoogleNativeLoginHelper;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.JsCallbackBuilder;
import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.MixPanel;
import valmeMex.valmeMex.helpers.NFCManager;
import valmeMex.valmeMex.helpers.NetworkStateChangeManager;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.notifications.FirebaseTopicGenerator;
import valmeMex.valmeMex.notifications.FirebaseTopicSubscriber;
import valmeMex.valmeMex.storage.FileStorage;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.SyncRequiredManager;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.MainWebViewClient;

public class MainActivity extends WebViewActivity {
    /*
     * CONSTANTS
     */
    public static final String APP_ID_QUERY_PARAMETER_NAME = "appId";
    public static final String CREATE_SHORTCUT_QUERY_PARAMETER_NAME = "createShortcut";
    public static final String EXTRA_IS_NOTIFICATION = "isNotification";
    public static final String EXTRA_OPEN_URL_KEY = "url";
    public static final String EXTRA_APP_ID_EXTRA = "appid";
    private static final String TEMPLATE_ID_EXTRA_KEY = "template";
    private static final String CREATE_SHORTCUT_EXTRA_KEY = "createShortcut";
    private static final String NFC_CALLBACK_EXTRA_KEY = "NFC callback";
    // the setting that points the app at another server than its own
    public static final String APP_HOST_PROPERTY = "valmeMex.host";

    /**
     * Permission request codes, kept distinct from each other and passed to
     * explicitlyRequestPermission.
     */
    private static final int PERMISSION_REQUEST_FOR_CAMERA = 100;
    private static final int PERMISSION_REQUEST_FOR_LOCATION = 200;
    private static final int PERMISSION_REQUEST_UPLOADING_FILE = 300;

    /*
     * ACTIVITY REQUEST CODES
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 0;
    private static final int CHOOSE_PHOTO_REQUEST_CODE = 1;
    private static final int SCAN_REQUEST_CODE = 2;
    private static final int LOCATION_SETTINGS_CODE = 3;
    private static final int NFC_SCAN_CODE = 4;
    private static final int CHOOSE_FILE_CODE = 5;

    /*
     * INTENT URLS
     */
    private static final String URL_INTENT_INDICATOR = "intent:";

    /*
     * DEFAULTS
     */
    private static final String DEFAULT_APP_VERSION = "";
    private static final String DEFAULT_APP_LONG_NAME = "";
    private static final String DEFAULT_APP_TEMPLATE = "default";
    /**
     * Width in pixels used when encoding photos, until the page calls setMaxImageResolution.
     */
    private static final int DEFAULT_PHOTO_WIDTH = 600;

    // the only app this white-label build is allowed to open
    private static final String WHITE_LABEL_APP_ID = "YOUR_APPSHEET_APP_ID";

    /*
     * SAVED INSTANCE KEYS
     */
    private static final String PHOTO_CALLBACK_SAVE_INSTANCE_KEY = "photo_callback_save_instance_key";
    private static final String PHOTO_TOKEN_SAVE_INSTANCE_KEY = "photo_token_save_instance_key";

    /*
     * INSTANCE VARIABLES
     */
    private String backButtonJavascript;
    private WebView webView;
    private View loadingView;
    private boolean clearHistoryAfterLoad;
    private String currentJavascriptPhotoCallback;
    private String currentJavascriptLocationCallback;
    private String currentJavascriptFileCallback;
    private LocationConfigurationParams currentLocationConfigurationParams;
    private String currentPhotoToken;
    private String currentAppGuid;
    private String currentAppLongName;
    private String cachedAppVersion;
    private OfflineCache offlineCache;
    private int photoWidth;
    private String authCookie;
    private NetworkStateChangeManager networkStateChangeManager;
    private boolean galleryEnabledForPhotoPicker;
    private NotificationSubscriptionPersistenceLayer subscriptionStore;
    private String currentCacheContextLongName;
    private AlertDialog mNFCDialog;
    private boolean isJavaScriptLoaded = false;
    private int retriesCounter = 0;
    private PhotoStorage photoStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and webView found before super.onCreate(), because getWebView()
        // returns this field. If the base class's onCreate uses it, it would otherwise see null.
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.appsheet_webview);
        super.onCreate(savedInstanceState);
        FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(this);
        offlineCache = OfflineCache.getInstance(this);
        subscriptionStore = new NotificationSubscriptionPersistenceLayer(this);
        networkStateChangeManager = new NetworkStateChangeManager(this);
        networkStateChangeManager.start();
        photoStorage = PhotoStorage.getInstance(getApplicationContext());
        loadingView = findViewById(R.id.loading_view);
        currentAppGuid = DEFAULT_APP_TEMPLATE;
        currentAppLongName = DEFAULT_APP_LONG_NAME;
        photoWidth = DEFAULT_PHOTO_WIDTH;
        // This replaces the template default set just above. From here on, currentAppGuid holds
        // the one id that startApp accepts, and handleIntent compares incoming ids against it.
        currentAppGuid = WHITE_LABEL_APP_ID;
        setupWebView();
        backButtonJavascript = AssetHelper.getAsset(this,"back.js");
        offlineCache.setCacheCompletedListener(new OfflineCache.CacheCompletedListener() {
            @Override
            public void onCachingComplete(CachingCompletionInfo cachingCompletionInfo) {
                sendCachingComplete(cachingCompletionInfo);
            }
        });
        offlineCache.setCacheProgressListener(new OfflineCache.CacheProgressListener() {
            @Override
            public void onProgress(CachingProgressInfo info) {
                sendCachingProgress(info);
            }
        });
        // handleIntent returns false when nothing was loaded. That includes an incoming id equal
        // to currentAppGuid, so this call loads the start page for the white-label id.
        if (!handleIntent(getIntent())) {
            startApp(currentAppGuid);
        }
        setStatusBarColor(Color.BLACK);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A scan started by the page is stopped and its dialog closed whenever this activity
        // leaves the foreground. The page has to start a new scan afterwards.
        if (NFCManager.getInstance().isNdefScanInProgress()) {
            NFCManager.getInstance().stopNdefScan(this);
            dismissNFCDialog();
        }
    }

    /**
     * Only the photo token and photo callback survive recreation. The camera app can push this
     * activity out of memory, and without them handleTakePhotoResult would look up a null token
     * and have no script to call.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentPhotoToken != null) {
            outState.putString(PHOTO_TOKEN_SAVE_INSTANCE_KEY, currentPhotoToken);
        }
        if (currentJavascriptPhotoCallback != null) {
            outState.putString(PHOTO_CALLBACK_SAVE_INSTANCE_KEY, currentJavascriptPhotoCallback);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(PHOTO_TOKEN_SAVE_INSTANCE_KEY)) {
            currentPhotoToken = savedInstanceState.getString(PHOTO_TOKEN_SAVE_INSTANCE_KEY);
        }
        if (savedInstanceState.containsKey(PHOTO_CALLBACK_SAVE_INSTANCE_KEY)) {
            currentJavascriptPhotoCallback = savedInstanceState.getString(PHOTO_CALLBACK_SAVE_INSTANCE_KEY);
        }
    }

    @Override
    protected void initializeActivityResultHandlers() {
        addOnActivityResultHandler(TAKE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleTakePhotoResult(resultCode, data);
            }
        });
        addOnActivityResultHandler(CHOOSE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChoosePhotoResult(resultCode, data);
            }
        });
        addOnActivityResultHandler(SCAN_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleScanResult(resultCode, data);
            }
        });
        addOnActivityResultHandler(CHOOSE_FILE_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChooseFileResult(resultCode, data);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private boolean handleNotification(Intent intent) {
        Logger.logDebug("starting from notification...");
        // Switching on a null String throws NullPointerException, so the "name" extra goes through
        // Util.notNull first. Unknown names fall through to false, and handleIntent then tries the
        // other extras.
        switch(Util.notNull(intent.getStringExtra("name"))) {
            case "OPEN_APP": {
                String appGuid = intent.getStringExtra("appGuid");
                Logger.logDebug("opening application from notification: " + appGuid);
                return startApp(appGuid);
            }
            case "DEEP_LINK": {
                String hashState = intent.getStringExtra("hashState");
                String appGuid = intent.getStringExtra("appGuid");
                Logger.logDebug("handling deep link: " + appGuid + " " + hashState);
                return startApp(appGuid, hashState);
            }
        }
        return false;
    }

    /**
     * @return true if the intent was handled by loading a page; false otherwise
     */
    private boolean handleIntent(Intent intent) {
        if (intent.getExtras() != null) {
            Logger.logDebug("main activity handling intent. the extras are: ");
            for (String key : intent.getExtras().keySet()) {
                Logger.logDebug(key + " : " + intent.getExtras().get(key));
            }
        }
        if (intent.hasExtra(EXTRA_IS_NOTIFICATION)) {
            if (handleNotification(intent)) {
                return true;
            }
        }
        String action = intent.getAction();
        // NFC actions are checked before the url and app id extras. Both scan results and
        // NFC-launched deep links are routed to handleNFCScanResult.
        if (action != null && (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || action.equals(NfcAdapter.ACTION_TAG_DISCOVERED))) {
            return handleNFCScanResult(intent);
        }
        String appGuid = null;
        boolean shouldCreateShortcut = false;
        // An "url" extra is loaded only when its scheme and host match the app host. Afterwards
        // the history is cleared once, through getAndResetShouldClearHistoryAfterLoad.
        if (intent.hasExtra(EXTRA_OPEN_URL_KEY)) {
            String url = intent.getStringExtra(EXTRA_OPEN_URL_KEY);
            if (!isAppSheetHostUrl(url)) {
                Logger.logDebug("ignoring url outside of the app host: " + url);
                return false;
            }
            clearHistoryAfterLoad = true;
            webView.loadUrl(url);
            return true;
        } else if (intent.hasExtra(TEMPLATE_ID_EXTRA_KEY)) {
            appGuid = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            // The template path reads the boolean value of the extra.
            shouldCreateShortcut = intent.getBooleanExtra(CREATE_SHORTCUT_EXTRA_KEY, false);
        } else if (intent.hasExtra(EXTRA_APP_ID_EXTRA)) {
            appGuid = intent.getStringExtra(EXTRA_APP_ID_EXTRA);
            // The app id path treats the mere presence of the extra as a request, so even
            // createShortcut=false creates a shortcut.
            shouldCreateShortcut = intent.hasExtra(CREATE_SHORTCUT_EXTRA_KEY);
        } else if (intent.getData() != null) {
            Uri data = intent.getData();
            if (data.getHost().equals("login")) {
                // The "returnticket" target is followed only if it points at the app host.
                // Otherwise the URI falls through to the appId query check below.
                String nextURL = data.getQueryParameter("returnticket");
                if (nextURL != null && isAppSheetHostUrl(nextURL)) {
                    webView.loadUrl(nextURL);
                    return true;
                }
            } else if (data.getHost().equals("app") || isAppsheetUri(data)) {
                return navigateToDeepLinkUri(data);
            }
            // The test is a substring match on the whole URI. getQueryParameter can still return
            // null, and then appGuid stays null.
            if (data.toString().contains(APP_ID_QUERY_PARAMETER_NAME)) {
                appGuid = data.getQueryParameter(APP_ID_QUERY_PARAMETER_NAME);
                shouldCreateShortcut = data.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, false);
            }
            if (appGuid == null) {
                appGuid = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            }
        }
        if (!Util.isNullOrEmpty(appGuid)) {
            if (shouldCreateShortcut) {
                HomescreenShortcutManager.createHomescreenShortcutWithToast(this, appGuid);
            }
            // An id equal to the one already current is not reloaded, and the method returns
            // false.
            if (currentAppGuid == null || !currentAppGuid.equals(appGuid)) {
                return startApp(appGuid);
            }
        }
        return false;
    }

    private boolean navigateToDeepLinkUri(Uri uri) {
        String appGuid = isAppsheetUri(uri) ? uri.getPathSegments().get(1) : uri.getQueryParameter("appGuid");
        String url = uri.toString();
        // Without a fragment, hashState stays "#". indexOf picks the first '#', so everything
        // after it, including further '#', is kept.
        String hashState = "#";
        if (url.contains("#")) {
            hashState = url.substring(url.indexOf("#"));
        }
        return startApp(appGuid, hashState);
    }

    private static boolean isAppSheetHostUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri appSheetHost = Uri.parse(getAppSheetHost());
        return appSheetHost.getScheme().equalsIgnoreCase(uri.getScheme())
                && appSheetHost.getHost().equalsIgnoreCase(uri.getHost());
    }

    private static boolean isAppsheetUri(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        // Unlike isAppSheetHostUrl, this checks a fixed host and ignores APP_HOST_PROPERTY. The
        // path must begin with "start" and have a second segment, which navigateToDeepLinkUri
        // reads as the app id.
        return "www.appsheet.com".equals(uri.getHost()) && pathSegments.size() >= 2 && "start".equals(pathSegments.get(0));
    }

    private String getAppVersion() {
        // The version is cached after the first lookup, including the empty default when the
        // lookup fails, so a failure is not retried.
        if (cachedAppVersion != null) {
            return cachedAppVersion;
        }
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            cachedAppVersion = pInfo.versionName;
        } catch (Exception e) {
            Logger.logDebugException("failed to get version name", e);
            cachedAppVersion = DEFAULT_APP_VERSION;
        }
        return cachedAppVersion;
    }

    /**
     * hashState must be empty or begin with '#'. Anything else is shown as an invalid link and
     * dropped, so the start page still loads.
     */
    private String getStartUrlForApp(String appGuid, String hashState, boolean closeAfterSync) {
        if (!Util.isNullOrEmpty(hashState) && hashState.charAt(0) != '#') {
            Toaster.displayToast("Invalid deep link.");
            hashState = "";
        }
        String params = "?appver=" + getAppVersion() + "&android=true&from=" + appGuid + "&closeAfterSync=" + closeAfterSync + "&a=1t&osv=" + Build.VERSION.RELEASE;
        params += "&wlg=appsheet-" + WHITE_LABEL_APP_ID + "&whitelabel=true";
        return getAppSheetHost() + params + hashState;
    }

    private String getStartUrlForApp(String appGuid) {
        return getStartUrlForApp(appGuid, "", false);
    }

    public void hideLoadingView() {
        // Called from the bridge thread as well, hence the post to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void setupWebView() {
        super.setupWebView();
        webView.setWebViewClient(new MainWebViewClient(this, offlineCache, photoStorage));
    }

    /**
     * All three startApp variants refuse every id except WHITE_LABEL_APP_ID. They change
     * currentAppGuid only when they load a page.
     */
    private boolean startApp(String appId) {
        if (!WHITE_LABEL_APP_ID.equals(appId)) {
            return false;
        }
        currentAppGuid = appId;
        String url = getStartUrlForApp(appId);
        webView.loadUrl(url);
        return true;
    }

    private boolean startApp(String appId, String hashState) {
        if (!WHITE_LABEL_APP_ID.equals(appId)) {
            return false;
        }
        currentAppGuid = appId;
        String url = getStartUrlForApp(appId, hashState, false);
        webView.loadUrl(url);
        return true;
    }

    private void startApp(String appId, String hashState, boolean closeAfterSync) {
        if (!WHITE_LABEL_APP_ID.equals(appId)) {
            return;
        }
        currentAppGuid = appId;
        String url = getStartUrlForApp(appId, hashState, closeAfterSync);
        webView.loadUrl(url);
    }

    @NotNull
    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    protected Object getJavascriptInterface() {
        return new JeeneeAndroidJavascriptInterface();
    }

    public String getCurrentAppLongName() {
        return currentAppLongName;
    }

    @Override
    protected void onDestroy() {
        // Analytics are flushed and location updates stopped before the base teardown.
        MixPanel.getInstance().flush();
        LocationManager.getInstance().stopLocationUpdates();
        super.onDestroy();
        // OfflineCache comes from getInstance and can outlive this activity. Clearing the
        // listeners drops the anonymous classes that refer to it.
        offlineCache.clearCacheCompletedListener();
        offlineCache.clearCacheProgressListener();
    }

    private void openPhotoSourcePicker() {
        Resources res = getResources();
        AlertDialog.Builder builder = getAlertDialogBuilder(this);
        builder.setTitle(res.getString(R.string.select_photo_source_title));
        String[] options = new String[]{
                res.getString(R.string.take_photo_source),
                res.getString(R.string.choose_existing_source),
                res.getString(R.string.cancel)
        };
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indexes match the options array. Index 2 (cancel) falls to default and does
                // nothing beyond the dialog closing.
                switch (which) {
                    case 0:
                        getPhotoFromCamera();
                        break;
                    case 1:
                        getPhotoFromGallery();
                        break;
                    default:
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * @return an {@link Intent} that can be used to save an high resolution picture from the camera and saves the token for the new filepath
     * Note: this method should only be called after making sure the necessary permissions are granted
     */
    private Intent getTakePhotoIntent() {
        // The token is stored when the intent is built, so it is known when the result comes back.
        // With EXTRA_OUTPUT the camera writes the full-size image to that file instead of
        // returning a thumbnail in data.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PhotoStorage.FileTokenPair pair = photoStorage.createUniqueFile(getApplicationContext());
        currentPhotoToken = pair.getToken();
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pair.getFile()));
        return takePhotoIntent;
    }

    /**
     * @return an {@link Intent} that can be used to choose a photo from the gallery.
     * Note: this method should only be called after making sure the necessary permissions are granted
     */
    private Intent getChoosePhotoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    private void handleScanResult(int resultCode, Intent data) {
        // Scan text is ECMAScript-escaped before it replaces {0}, so quotes or backslashes in a
        // code cannot end the string literal that the callback template puts around {0}.
        if (resultCode == RESULT_OK) {
            String callback = data.getStringExtra("callback");
            String result = StringEscapeUtils.escapeEcmaScript(data.getStringExtra("text"));
            callback = callback.replace("{0}", result);
            executeJavascript(callback);
        }
    }

    private boolean handleNFCScanResult(Intent intent) {
        // Intents without the callback extra come from tags read outside a page-started scan.
        // Their data must start with the app's url_scheme or point at the app host, or they are
        // ignored.
        if (!intent.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
            Uri nfcDeeplinkUri = intent.getData(); // handling the NFC deeplink tags
            if (nfcDeeplinkUri != null) {
                if (nfcDeeplinkUri.toString().startsWith(getString(R.string.url_scheme))) {
                    return navigateToDeepLinkUri(intent.getData());
                } else if (isAppSheetHostUrl(nfcDeeplinkUri.toString())) {
                    webView.loadUrl(nfcDeeplinkUri.toString());
                } else {
                    Logger.logDebug("ignoring NFC url outside of the app host: " + nfcDeeplinkUri);
                    return false;
                }
                return true;
            }
            // Intents that carry no data at all return false here, so handleIntent does not treat
            // them as handled.
            return false; // making sure that other intent that are not in the format of the NFC will not crash the app.
        }
        // The scan is stopped and the dialog closed before the callback runs, so a second tag
        // cannot deliver twice to the same scan.
        if (NFCManager.getInstance().isNdefScanInProgress()) {
            NFCManager.getInstance().stopNdefScan(this);
        }
        dismissNFCDialog();
        if(intent.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
            String callback = intent.getStringExtra(NFC_CALLBACK_EXTRA_KEY);
            String recordsAsString = NFCManager.getInstance().getRecordsFromIntent(intent);
            // The records string may instead be one of NFCManager's error markers. In that case
            // the callback is not run.
            if (NFCManager.NO_RECORD_ERROR.equals(recordsAsString)) {
                Toaster.displayToast(getString(R.string.nfc_error_no_records));
                return false;
            } else if (NFCManager.GENERAL_ERROR.equals(recordsAsString)) {
                Toaster.displayToast(getString(R.string.nfc_error_general));
                return false;
            }
            callback = callback.replace("{0}", recordsAsString);
            executeJavascript(callback);
            return false;
        } else {
            Logger.logDebug("NFC scan result intent don't have a callback");
            return false;
        }
    }

    private void showNFCDialog() {
        AlertDialog.Builder nfcDialogBuilder = getAlertDialogBuilder(this);
        nfcDialogBuilder.setTitle(R.string.nfc_dialog_title);
        nfcDialogBuilder.setMessage(R.string.nfc_dialog_body);
        // The dialog is not cancelable, so the only way out is its button, which also stops the
        // scan.
        nfcDialogBuilder.setCancelable(false);
        nfcDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NFCManager.getInstance().stopNdefScan(MainActivity.this);
                dialog.dismiss();
            }
        });
        mNFCDialog = nfcDialogBuilder.create();
        mNFCDialog.show();
    }

    private void dismissNFCDialog() {
        // The isShowing check makes this harmless after the button has already dismissed the
        // dialog, or when none was shown.
        if (mNFCDialog != null && mNFCDialog.isShowing()) {
            mNFCDialog.dismiss();
            mNFCDialog = null;
        }
    }

    private void handleTakePhotoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The media-scan broadcast makes the new photo appear in the device gallery.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            String filepath = photoStorage.getFilePathOrUriForToken(getApplicationContext(), currentPhotoToken);
            mediaScanIntent.setData(Uri.fromFile(new File(filepath)));
            sendOrderedBroadcast(mediaScanIntent, null);
            // Rotation happens before the callback so the page reads an upright image. If rotation
            // fails, the callback is not run.
            try {
                BitmapUtil.rotateToCorrectOrientation(filepath);
            } catch (IOException e) {
                Logger.logDebug("failed to rotate bitmap to correct orientation");
                return;
            }
            executeJavascriptPhotoCallback();
        } else {
            Toaster.displayToast("Failed to save image");
            Logger.logDebug("did not successfully take a photo");
        }
    }

    private void handleChoosePhotoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String uriStr = data.getDataString();
            // A chosen photo is stored only as its URI string, under a fresh random token.
            String token = UUID.randomUUID().toString();
            photoStorage.setFilePathForToken(getApplicationContext(), token, uriStr);
            currentPhotoToken = token;
            executeJavascriptPhotoCallback();
        } else {
            Logger.logDebug("did not successfully choose a photo");
        }
    }

    private void handleChooseFileResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data.getData() != null) {
            // The file token reuses currentPhotoToken, so returnPhoto hands it out as well.
            currentPhotoToken = UUID.randomUUID().toString();
            FileStorage.getInstance().setUriForToken(this, currentPhotoToken, data.getData());
            // Only the last path segment is passed on: "/storage/emulated/0/Download/report.pdf"
            // gives "report.pdf". A path without '/' is kept whole.
            String fileName = Util.getPathFromUri(data.getData());
            String[] segments = fileName.split("/");
            fileName = segments[segments.length-1];
            executeJavascriptFileCallback(currentPhotoToken, fileName);
        } else {
            Logger.logDebug("did not successfully choose a file");
            Toaster.displayToast("Error while choosing file");

        }
    }

    private void executeJavascriptPhotoCallback() {
        if (currentJavascriptPhotoCallback != null) {
            // {0} is replaced by the token in single quotes: "onPhoto({0})" becomes
            // "onPhoto('<token>')".
            String updatedCallback = currentJavascriptPhotoCallback.replace("{0}", "'" + currentPhotoToken + "'");
            Logger.logDebug("evaluating following javascript as photo callback: " + updatedCallback);
            executeJavascript(updatedCallback);
        } else {
            Logger.logDebug("no javascript callback for current photo");
        }
    }

    private void executeJavascriptLocationCallback(String locationResultJSON) {
        // Location JSON is wrapped in single quotes the same way. With no callback registered,
        // updates are stopped so they stop arriving with nowhere to go.
        if (currentJavascriptLocationCallback != null) {
            String updatedCallback = currentJavascriptLocationCallback.replace("{0}", "'" + locationResultJSON + "'");
            Logger.logDebug("evaluating following javascript as location callback: " + updatedCallback);
            executeJavascript(updatedCallback);
        } else {
            Logger.logDebug("no javascript callback for location");
            LocationManager.getInstance().stopLocationUpdates();
        }
    }

    private void executeJavascriptFileCallback(String fileToken, String fileName) {
        if (currentJavascriptFileCallback != null) {
            // Neither value is wrapped in quotes here, unlike the photo callback, so the callback
            // template supplies them. Only the file name is ECMAScript-escaped.
            String updatedCallback = currentJavascriptFileCallback
                    .replace("{0}", fileToken)
                    .replace("{1}", StringEscapeUtils.escapeEcmaScript(fileName));
            Logger.logDebug("evaluating following javascript as file callback: " + updatedCallback);
            executeJavascript(updatedCallback);
        } else {
            Logger.logDebug("no javascript callback for current file");
        }
    }

    /**
     * The page must report itself ready through onJavaScriptLoaded before scripts run. Until then,
     * each script is re-posted every 100 ms. retriesCounter counts attempts from all pending
     * scripts together, so 50 attempts × 100 ms ≈ 5 s is the whole budget, not a per-script one.
     */
    @Override
    protected void executeJavascript(final String script) {
        if (isJavaScriptLoaded) {
            super.executeJavascript(script);
        } else {
            // retry until the page reports its JavaScript as loaded
            if (retriesCounter++ < 50) {
                Logger.logDebug("executeJavascript: JavaScript is not ready yet. Will try again later");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeJavascript(script);
                    }
                }, 100L);
            } else {
                Logger.logDebug("failed to execute JS: " + script);
                Toaster.displayToast("An error has occurred");
            }
        }
    }

    /**
     * Passing true skips the readiness wait and goes straight to the base implementation. The
     * back-button and login scripts use it so they run even before onJavaScriptLoaded.
     */
    private void executeJavascript(final String script, boolean isOverriden) {
        if (isOverriden) {
            super.executeJavascript(script);
        } else {
            this.executeJavascript(script);
        }
    }

    private void resolveAndStartExternalUrl(String url) {
        // The order matters. A URL ending in ".pdf", even an "intent:" one, opens in the in-app
        // viewer with the auth cookie. The check is case-sensitive, so ".PDF" goes to
        // ExternalContentActivity.
        if (url.endsWith(".pdf")) {
            Intent viewPdfActivityIntent = new Intent(this, PdfViewerActivity.class);
            viewPdfActivityIntent.putExtra("pdf_url", url);
            viewPdfActivityIntent.putExtra("appLongName", currentCacheContextLongName);
            viewPdfActivityIntent.putExtra("extra_auth_cookie", authCookie);
            startActivity(viewPdfActivityIntent);
        } else if (url.startsWith(URL_INTENT_INDICATOR)) {
            Intent resolvedIntent = getBrowsingIntent(url);
            if (resolvedIntent != null) {
                if (resolvedIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(resolvedIntent);
                } else {
                    Toaster.displayToast("No installed app can open " + resolvedIntent.getPackage());
                }
            } else {
                Toaster.displayToast("An error has occurred");
            }
        } else {
            Intent viewExternalUrlActivityIntent = new Intent(this, ExternalContentActivity.class);
            viewExternalUrlActivityIntent.putExtra("url", url);
            startActivity(viewExternalUrlActivityIntent);
        }
    }

    // Parses an intent URL and restricts it (and its selector) to browsable targets without an explicit component.
    private Intent getBrowsingIntent(String url) {
        Intent resolvedIntent = null;
        try {
            resolvedIntent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (resolvedIntent == null) {
            Logger.logDebug("failed to parse url: " + url);
            return null;
        }
        // Adding BROWSABLE and clearing the component limits the parsed intent to activities that
        // accept browsable links, and stops it from naming a specific component.
        resolvedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        resolvedIntent.setComponent(null);
        Intent selectorIntent = resolvedIntent.getSelector();
        // Android resolves an intent through its selector when one is set, so the selector gets
        // the same limits.
        if (selectorIntent != null) {
            selectorIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            selectorIntent.setComponent(null);
            Log.e("Bla", "in selector");
        }
        // This tells the receiving browser which app sent the link.
        resolvedIntent.putExtra("com.android.browser.application_id", this.getPackageName());
        return resolvedIntent;
    }

    private void startIntentUri(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }


    @Override
    public void onBackPressed() {
        // Back is handled by the page's script, which calls goBack through the bridge with its
        // choice.
        executeJavascript(backButtonJavascript, true);
    }

    private void goBack(final boolean useBrowserBack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without browser history, or when the page declines it, a dialog offers to move
                // the task to the background rather than finishing the activity.
                if (useBrowserBack && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    displayErrorDialog(getString(R.string.close_dialog_title), getString(R.string.close_dialog_subtitle),
                            getString(R.string.close_dialog_ok_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    moveTaskToBack(true);
                                }
                            });
                }
            }
        });
    }

    public void getPhotoFromUser(final String callback) {
        List<String> permissions = Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        explicitlyRequestPermission(permissions, PERMISSION_REQUEST_FOR_CAMERA, new PermissionResultCallback() {
            @Override
            public void onPermissionResult(int[] grantResults, Status status) {
                if (status == Status.Failure) {
                    displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                            getResources().getString(R.string.permission_not_granted_camera_and_storage_dialog_subtitle),
                            getResources().getString(R.string.permission_not_granted_ok_text));
                } else {
                    // The callback is stored only after permission is granted. A refusal leaves
                    // any earlier callback in place.
                    currentJavascriptPhotoCallback = callback;
                    if (galleryEnabledForPhotoPicker) {
                        openPhotoSourcePicker();
                    } else {
                        getPhotoFromCamera();
                    }
                }
            }
        });
    }

    private void getPhotoFromCamera() {
        Intent takePhotoIntent = getTakePhotoIntent();
        if (takePhotoIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
            startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST_CODE);
        } else {
            Toaster.displayToast("Device can't take photos");
        }
    }

    private void getPhotoFromGallery() {
        Intent getPhotoFromGalleryIntent = getChoosePhotoIntent();
        if (getPhotoFromGalleryIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
            startActivityForResult(getPhotoFromGalleryIntent, CHOOSE_PHOTO_REQUEST_CODE);
        } else {
            Toaster.displayToast("Device can't select photos from gallery");
        }
    }

    private void chooseFile(String callback) {
        // Unlike the photo path, the file callback is stored before the permission request.
        currentJavascriptFileCallback = callback;
        explicitlyRequestPermission(Collections.singletonList(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_REQUEST_UPLOADING_FILE, new PermissionResultCallback() {
            @Override
            public void onPermissionResult(int[] grantResults, Status status) {
                if (status.isSuccess()) {
                    chooseFileAfterPermission();
                } else {
                    displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                            getResources().getString(R.string.permission_not_granted_file_upload),
                            getResources().getString(R.string.permission_not_granted_ok_text));
                }
            }
        });
    }

    private void chooseFileAfterPermission() {
        Intent fileChooser = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooser.setType("*/*");
        fileChooser.addCategory(Intent.CATEGORY_OPENABLE);
        if (fileChooser.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(fileChooser, CHOOSE_FILE_CODE);
        } else {
            Toaster.displayToast("Device is missing a file picker");
        }
    }

    /**
     * This flag is read once: the first call after a URL load returns true, and later calls return
     * false.
     */
    public boolean getAndResetShouldClearHistoryAfterLoad() {
        boolean result = clearHistoryAfterLoad;
        clearHistoryAfterLoad = false;
        return result;
    }

    private void openDiagnosticsActivity() {
        Intent diagnosticsActivity = new Intent(this, DiagnosticsActivity.class);
        startActivity(diagnosticsActivity);
    }

    /**
     * This is synchronized because each subscribeToApps call runs on its own thread, and
     * concurrent updates would otherwise race on the stored list and the topic changes.
     */
    private synchronized void handleRequestToSubscribeToApps(String currentAppGalleryOrApp, String items) {
        JSONArray parsed;
        try {
            // Invalid JSON is ignored with no change. Entries that cannot be read as strings are
            // skipped, and duplicates are removed before the store computes which ids to add and
            // drop.
            parsed = new JSONArray(items);
        } catch (JSONException e) {
            return;
        }
        List<String> appsToSubscribeTo = new ArrayList<>();
        for (int i = 0; i < parsed.length(); i++) {
            try {
                String item = parsed.getString(i);
                appsToSubscribeTo.add(item);
            } catch (JSONException e) {
                // ignore
            }
        }
        String[] uniqueApps = Util.unique(appsToSubscribeTo.toArray(new String[]{}));
        appsToSubscribeTo = Arrays.asList(uniqueApps);
        Logger.logDebug("subscribing for notifications - gallery: " + currentAppGalleryOrApp + " items: " + Util.stringifyCollection(appsToSubscribeTo));
        NotificationSubscriptionPersistenceLayer.SubscriptionDelta delta = subscriptionStore.updateSubscriptionsInDatabase(currentAppGalleryOrApp, appsToSubscribeTo);
        FirebaseTopicSubscriber.getInstance().subscribeToTopics(this, FirebaseTopicGenerator.convertAppGuidsToTopics(delta.getToSubscribeTo()));
        FirebaseTopicSubscriber.getInstance().unsubscribeFromTopics(this, FirebaseTopicGenerator.convertAppGuidsToTopics(delta.getToUnsubscribeFrom()));
        if (delta.getToSubscribeTo().size() > 0) {
            MixPanel.getInstance().trackAppSubscriptions(delta.getToSubscribeTo().size());
        }
    }

    public static String getAppSheetHost() {
        // The system property overrides the host. Without it, every host check and start URL uses
        // the default.
        return System.getProperty(APP_HOST_PROPERTY, "https://www.appsheet.com");
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return JeeneeAndroidJavascriptInterface.NAME;
    }


    private class JeeneeAndroidJavascriptInterface {
        public static final String NAME = "JeeneeAndroid";
        /**
         * One listener is shared by every startLocationUpdates call, the settings resolution and
         * the permission retry.
         */
        private LocationManager.OnLocationUpdateListener locationUpdateListener =  new LocationManager.OnLocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                LocationModel locationModel = new LocationModel(location);
                String locationJSON = locationModel.toJSON();
                executeJavascriptLocationCallback(locationJSON);
            }

            @Override
            public void onLocationFailure(LocationManager.LocationError locationError, Exception e) {
                Logger.logDebug("Location failure: " + locationError.name() + "\t" + e.getMessage());
                switch (locationError) {
                    case NO_PERMISSION:
                        showLocationPermissionMissingDialog();
                        break;
                    case LOCATION_SETTINGS:
                        // A LOCATION_SETTINGS failure is expected to carry a
                        // ResolvableApiException. Any other exception type fails this cast.
                        askForLocationSettingsChange((ResolvableApiException)e);
                        break;
                }
            }
        };

        @JavascriptInterface
        public void setOnSyncRequiredListener(final String callback) {
            SyncRequiredManager.getInstance().setOnSyncRequiredListener(new SyncRequiredManager.OnSyncRequiredListener() {
                @Override
                public void onSyncRequired(String closeAfterSync) {
                    JsCallbackBuilder builder = new JsCallbackBuilder(callback);
                    builder.insertStringParameter(closeAfterSync);
                    executeJavascript(builder.toString());
                }
            });
        }

        @JavascriptInterface
        public void setOnNetworkConnectivityChangedListener(final String callback) {
            networkStateChangeManager.setListener(new NetworkStateChangeManager.NetworkStateChangeListener() {
                @Override
                public void onChange(boolean online) {
                    JsCallbackBuilder builder = new JsCallbackBuilder(callback);
                    builder.insertBooleanParameter(online);
                    executeJavascript(builder.toString());
                }
            });
        }

        @JavascriptInterface
        public void openDiagnosticsActivity() {
            MainActivity.this.openDiagnosticsActivity();
        }

        @JavascriptInterface
        public void setGalleryEnabledForImagePicker(boolean enabled) {
            galleryEnabledForPhotoPicker = enabled;
        }

        @JavascriptInterface
        public void setOnTokenRefreshListener(final String callback) {
            FirebaseTokenContainer.getInstance(MainActivity.this).setOnTokenRefreshListener(new FirebaseTokenContainer.OnTokenRefreshListener() {
                @Override
                public void onTokenChange(@NotNull String token) {
                    JsCallbackBuilder builder = new JsCallbackBuilder(callback);
                    // The callback receives three strings: the token, "true", and
                    // WHITE_LABEL_APP_ID.
                    builder.insertStringParameter(token)
                            .insertStringParameter(String.valueOf(true))
                            .insertStringParameter(WHITE_LABEL_APP_ID);
                    executeJavascript(builder.toString());
                }
            });
        }

        @JavascriptInterface
        public void GoogleSignIn(String url) {
            GoogleNativeLoginHelper.initiateExternalBrowserLogin(MainActivity.this, Uri.parse(url));
            // onLogin.js runs immediately, skipping the readiness wait.
            executeJavascript(AssetHelper.getAsset(MainActivity.this,"onLogin.js"), true);
        }

        @JavascriptInterface
        public void triggerChromeInstall() {
            Intent missingBrowserIntent = new Intent(MainActivity.this, MissingBrowserActivity.class);
            startActivity(missingBrowserIntent);
        }

        @JavascriptInterface
        public void openInNativeBrowser(String url) {
            Intent openInNativeBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            boolean resolves = openInNativeBrowserIntent.resolveActivity(getPackageManager()) != null;
            if (resolves) {
                startActivity(openInNativeBrowserIntent);
            } else {
                Toaster.displayToast("No app can handle url: " + url);
            }
        }

        @JavascriptInterface
        public void navigateToApp(final String appName, final String hashState) {
            Logger.logDebug("JeeneeAndroid - navigateToApp");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appName, hashState);
                }
            });
        }

        @JavascriptInterface
        public void hideLoadingView() {
            Logger.logDebug("JeeneeAndroid - hideLoadingView");
            MainActivity.this.hideLoadingView();
        }

        @JavascriptInterface
        public void navigateToAppAndCloseAfterSync(final String appName, final String hashState) {
            Logger.logDebug("JeeneeAndroid - navigateToAppAndCloseAfterSync");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appName, hashState, true);
                }
            });
        }

        @JavascriptInterface
        public void pushToWearable() {
            Logger.logDebug("JeeneeAndroid - pushToWearable");
            Logger.logDebug("wearable is not yet enabled");
        }

        @JavascriptInterface
        public void subscribeToApps(final String currentAppGalleryOrApp, final String appGuidList) {
            Logger.logDebug("JeeneeAndroid - subscribeToApps");
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    handleRequestToSubscribeToApps(currentAppGalleryOrApp, appGuidList);
                }
            })).start();
        }

        @JavascriptInterface
        public void createShortcut(String appId) {
            Logger.logDebug("JeeneeAndroid - createShortcut");
            HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this, appId);
        }

        @JavascriptInterface
        public void scanCode(String callback) {
            Logger.logDebug("JeeneeAndroid - scanCode");
            Intent scanActivity = new Intent(MainActivity.this, ScanActivity.class);
            // The callback travels in the intent, and handleScanResult reads it back from the
            // result data.
            scanActivity.putExtra("callback", callback);
            startActivityForResult(scanActivity, SCAN_REQUEST_CODE);
        }

        @JavascriptInterface
        public void goBack(boolean useBrowserBack) {
            Logger.logDebug("JeeneeAndroid - goBack");
            MainActivity.this.goBack(useBrowserBack);
        }

        @JavascriptInterface
        public void takePhoto(String callback) {
            Logger.logDebug("JeeneeAndroid - takePhoto");
            MainActivity.this.getPhotoFromUser(callback);
        }

        @JavascriptInterface
        public void enableWebViewDebugging() {
            Logger.logDebug("JeeneeAndroid - enableWebViewDebugging");
            makeWebviewDebuggable();
        }

        @JavascriptInterface
        public String getBase64Photo(String token) {
            Logger.logDebug("JeeneeAndroid - getBase64Photo");
            Uri fileUri =  FileStorage.getInstance().getUriForToken(MainActivity.this, token);

            if (fileUri != null) {
                String encodedFile = Util.getFileAsBase64String(fileUri);
                if(encodedFile == null) {
                    Toaster.displayToast("error occurred while uploading a file/image");
                    return "";
                } else {
                    return encodedFile;
                }
            } else {
                try {
                    Bitmap bitmap = photoStorage.getBitmapForToken(MainActivity.this, token, photoWidth);
                    return BitmapUtil.bitmapToBase64(bitmap);
                } catch (IOException e) {
                    Logger.logDebugException("failed to resize photo", e);
                    return "";
                }
            }
        }

        @JavascriptInterface
        public String returnPhoto() {
            Logger.logDebug("JeeneeAndroid - returnPhoto");
            // This is one-shot: the token is returned and cleared, so a second call returns null
            // until a new photo or file is picked.
            String currentPhotoToken = MainActivity.this.currentPhotoToken;
            MainActivity.this.currentPhotoToken = null;
            return currentPhotoToken;
        }

        @JavascriptInterface
        public void externalLink(String url) {
            Logger.logDebug("JeeneeAndroid - externalLink");
            MainActivity.this.resolveAndStartExternalUrl(url);
        }

        public void externalIntent(String url) {
            Logger.logDebug("JeeneeAndroid - externalIntent");
            MainActivity.this.startIntentUri(url);
        }

        @JavascriptInterface
        public void shareText(String text, String message) {
            Logger.logDebug("JeeneeAndroid - shareText");
            ShareManager.shareWithAnyApp(MainActivity.this, text, message);
        }

        @JavascriptInterface
        public void openMap(String uri) {
            Logger.logDebug("JeeneeAndroid - openMap");
            Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // The explicit class limits the intent to the maps app named here. resolveActivityInfo
            // returns null when that app is not installed.
            mapsIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            if (mapsIntent.resolveActivityInfo(getPackageManager(), 0) != null) {
                MainActivity.this.startActivity(mapsIntent);
            } else {
                Toaster.displayToast(getString(R.string.maps_app_missing));
            }
        }

        @JavascriptInterface
        public void clearCache() {
            offlineCache.clearCache(MainActivity.this);
        }

        @JavascriptInterface
        public void cacheFiles(final String urls, final String templatename, final String callback) {
            Logger.logDebug("JeeneeAndroid - cacheFiles");
            // This name is later passed to the PDF viewer as "appLongName".
            MainActivity.this.currentCacheContextLongName = templatename;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("parsing encoded url caching list of character length: " + urls.length());
                    JSONArray parsedArray;
                    try {
                        parsedArray = new JSONArray(urls);
                    } catch (JSONException e) {
                        Logger.logDebugException("failed to parse json array passed into javascriptcache files interface: " + urls, e);
                        return;
                    }
                    Logger.logDebug("parsed url caching list, it contained this many urls: " + parsedArray.length());
                    // Capacity is sized from the raw string length and is only a hint.
                    ArrayList<String> parsedUrls = new ArrayList<>(urls.length());
                    // If an element fails, the remaining ones are skipped, but caching still runs
                    // with those read so far.
                    try {
                        for (int i = 0; i < parsedArray.length(); i++) {
                            parsedUrls.add(parsedArray.get(i).toString());
                        }
                    } catch (Exception e) {
                        Logger.logDebugException("failed to interpret json array", e);
                    }
                    Logger.logDebug("starting to cache files");
                    offlineCache.setCachedFilesForAppTemplate(MainActivity.this, templatename, parsedUrls.toArray(new String[parsedUrls.size()]), new Runnable() {
                        @Override
                        public void run() {
                            Logger.logDebug("finished caching, running callback");
                            // The completion callback is posted to the UI thread before running.
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.executeJavascript(callback);
                                }
                            });
                        }
                    });
                }
            })).start();
        }

        @JavascriptInterface
        public void setCurrentTemplate(String template) {
            Logger.logDebug("JeeneeAndroid - setCurrentTemplate:\t" + template);
            currentAppLongName = template;
            MixPanel.getInstance().setAppName(currentAppLongName);
            CrashlyticsHelper.setAppName(currentAppLongName);
        }

        @JavascriptInterface
        public void setCurrentAppGuid(String appId) {
            Logger.logDebug("JeeneeAndroid - setCurrentAppGuid:\t" + appId);
            subscriptionStore.subscribeForNotifications(appId);
            FirebaseTopicSubscriber.getInstance().subscribeToTopics(MainActivity.this, FirebaseTopicGenerator.getTopicsForAppGuid(appId));
            currentAppGuid = appId;
            MixPanel.getInstance().setAppGuid(currentAppGuid);
            CrashlyticsHelper.setAppGuid(currentAppGuid);
            DynanmicShortcutsManager.createDynamicShortcut(MainActivity.this, appId);
        }

        @JavascriptInterface
        public void clearCookies() {
            Logger.logDebug("JeeneeAndroid - clearCookies");
            // removeAllCookies needs API 21 or later. Below that, nothing is cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                    }
                });
            }
        }

        @JavascriptInterface
        public void setMaxImageResolution(String width) {
            Logger.logDebug("JeeneeAndroid - setMaxImageResolution");
            // width must be a decimal integer string. Anything else makes parseInt throw. The
            // value replaces the 600 px default used by getBase64Photo.
            photoWidth = Integer.parseInt(width);
        }

        @JavascriptInterface
        public void setAuthCookie(String cookie) {
            Logger.logDebug("JeeneeAndroid - setAuthCookie");
            authCookie = cookie;
        }

        @JavascriptInterface
        public void closeAppSheet(String cookie) {
            Logger.logDebug("JeeneeAndroid - closeAppSheet");
            finish();
        }

        @JavascriptInterface
        public void setStatusBarColor(String colorAsHex) {
            final int color;
            try {
                // Accepts "#RRGGBB", "#AARRGGBB" or a named color. Anything else is logged and
                // ignored.
                color = Color.parseColor(colorAsHex);
            } catch (Exception e) {
                Logger.logDebugException("failed to parse requested status bar color: \"" + colorAsHex + "\"", e);
                return;
            }
            // The status bar change is posted to the UI thread because this call arrives on the
            // bridge thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setStatusBarColor(color);
                }
            });
        }

        @JavascriptInterface
        public void startLocationUpdates(String callback, long interval, long fastestInterval, int priority) {
            startLocationUpdates(callback, new LocationConfigurationParams(interval, fastestInterval, priority));
        }

        @JavascriptInterface
        public void startLocationUpdates(String callback) {
            startLocationUpdates(callback, null);
        }

        /**
         * The callback and parameters are stored before asking for permission, so the retry from
         * the permission dialog and the settings resolution reuse them.
         */
        private void startLocationUpdates(String callback, LocationConfigurationParams configurationParams) {
            currentJavascriptLocationCallback = callback;
            currentLocationConfigurationParams = configurationParams;
            explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSION_REQUEST_FOR_LOCATION,
                    new PermissionResultCallback() {
                        @Override
                        public void onPermissionResult(int[] grantResults, Status status) {
                            if (status == Status.Success) {
                                startLocationUpdatesAfterPermission();
                            } else {
                                showLocationPermissionMissingDialog();
                            }
                        }
                    });
        }

        @JavascriptInterface
        public void stopLocationUpdates() {
            LocationManager.getInstance().stopLocationUpdates();
            currentJavascriptLocationCallback = null;
        }

        private void startLocationUpdatesAfterPermission() {
            // With null parameters, from the one-argument overload, high-accuracy updates are
            // used.
            if (currentLocationConfigurationParams != null) {
                LocationManager.getInstance().registerForLocation(locationUpdateListener, currentLocationConfigurationParams);
            } else {
                LocationManager.getInstance().registerForHighAccuracyLocation(locationUpdateListener);
            }
        }

        private void showLocationPermissionMissingDialog() {
            MainActivity.this.displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                    getResources().getString(R.string.permission_not_granted_location_dialog_subtitle),
                    getResources().getString(R.string.permission_not_granted_ok_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing the dialog button asks for permission again, and updates
                            // start if it is granted.
                            explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                                    PERMISSION_REQUEST_FOR_LOCATION,
                                    new PermissionResultCallback() {
                                        @Override
                                        public void onPermissionResult(int[] grantResults, Status status) {
                                            if (status == Status.Success) {
                                                startLocationUpdatesAfterPermission();
                                            }
                                        }
                                    });
                        }
                    });
        }

        private void askForLocationSettingsChange(ResolvableApiException resolvable) {
            try {
                // The result handler is registered before the resolution starts, so the result for
                // LOCATION_SETTINGS_CODE has a handler. Updates start only if the user accepted.
                MainActivity.this.addOnActivityResultHandler(LOCATION_SETTINGS_CODE, new ActivityResultHandler() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == RESULT_OK) {
                            startLocationUpdatesAfterPermission();
                        }
                    }
                });
                resolvable.startResolutionForResult(MainActivity.this, LOCATION_SETTINGS_CODE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void startNFCScan(String callback) {
            Logger.logDebug("JeeneeAndroid - startNFCScan");
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
            if (adapter == null) {
                Toaster.displayToast("Your device does not support NFC");
                return;
            }
            if (!adapter.isEnabled()) {
                Toaster.displayToast("NFC is disabled in your device's settings");
                return;
            }
            showNFCDialog();
            // The callback travels in the extra of an intent that targets this activity. When a
            // tag is read, it arrives through onNewIntent, and that extra is what tells
            // handleNFCScanResult it is a scan result rather than a deep-link tag.
            Intent callbackIntent = new Intent(MainActivity.this, MainActivity.this.getClass());
            callbackIntent.putExtra(NFC_CALLBACK_EXTRA_KEY, callback);
            NFCManager.getInstance().startNdefScan(MainActivity.this, callbackIntent, NFC_SCAN_CODE);
        }

        @JavascriptInterface
        public void onJavaScriptLoaded() {
            Logger.logDebug("JeeneeAndroid - onJavaScriptLoaded");
            isJavaScriptLoaded = true;
        }

        @JavascriptInterface
        public void chooseFile(String callback) {
            Logger.logDebug("JeeneeAndroid - chooseFile");
            MainActivity.this.chooseFile(callback);
        }
    }
}
