/*
 * Web view client for the main activity. Every page start shows the activity's loading view. A
 * finished page clears the back history when the activity's one-shot flag, read and reset in a
 * single call, is set. For each resource request it tries first the offline cache for the current
 * app and url, then a stored photo when the last path segment is shaped like a token. Any failure,
 * or no match, falls back to the normal load.
 */
package valmeMex.valmeMex.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.util.regex.Pattern;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;

/**
 * Shows the loading view while a page loads, clears the history after a load that asks for it,
 * and answers requests from the offline cache of the current app and from the stored photos,
 * whose url ends in the photo's token.
 */
public class MainWebViewClient extends WebViewClient {
    /**
     * Matches the 8-4-4-4-12 hex groups of a UUID-style token in either letter case; matches()
     * requires the whole segment to fit.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final String PHOTO_MIME_TYPE = "image/jpeg";

    private final MainActivity activity;
    private final OfflineCache offlineCache;
    private final PhotoStorage photoStorage;

    public MainWebViewClient(MainActivity activity, OfflineCache offlineCache, PhotoStorage photoStorage) {
        this.activity = activity;
        this.offlineCache = offlineCache;
        this.photoStorage = photoStorage;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.showLoadingView();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (activity.getAndResetShouldClearHistoryAfterLoad()) {
            view.clearHistory();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String url = uri.toString();
        try {
            // The cache is checked before the token, so a cached url is served from the cache even
            // when it ends in a token.
            OfflineCache.CachedFileMetadata cached = offlineCache.getCachedDataForUrl(activity, activity.getCurrentAppLongName(), url);
            if (cached != null) {
                Logger.logDebug("serving from offline cache: " + url);
                // A cache hit whose file cannot be opened throws here and is caught below, so the
                // request goes to the network instead.
                return new WebResourceResponse(cached.getMimeType(), null, new FileInputStream(cached.getFilePath()));
            }
            String token = uri.getLastPathSegment();
            if (token != null && TOKEN_PATTERN.matcher(token).matches()) {
                // Photos are always labeled image/jpeg, whatever the stored bytes are.
                return new WebResourceResponse(PHOTO_MIME_TYPE, null, photoStorage.openPhotoForToken(activity, token));
            }
        } catch (Exception e) {
            // Only the message is logged, at debug level, and the request then continues to the
            // default handling.
            Logger.logDebug("not serving " + url + " locally: " + e.getMessage());
        }
        return super.shouldInterceptRequest(view, request);
    }
}
