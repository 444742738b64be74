/*
 * Base activity that hosts a WebView supplied by a subclass and passes native events into its
 * page. onCreate loads an event-dispatch script template from assets and registers the subclass's
 * JavaScript bridge object. setupWebView is not called from this class; it applies the WebView
 * settings and installs the chrome client that sends geolocation prompts through a runtime
 * permission request. Every native-to-page message, whether a window event, caching progress or a
 * debug command, ends in executeJavascript, which posts to the UI thread. onStart connects the
 * shared debug plugins to this activity so dumpapp commands can inject script or reload the page.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.BaseWebChromeClient;

public abstract class WebViewActivity extends BaseActivity {

	/**
	 * Template text read from the asset in onCreate; it stays null if that read fails.
	 */
	private String dispatchEventJavascript;

	private void loadDispatchEventJavascript(Context context) throws IOException {
		// try-with-resources closes the asset stream even when the read throws.
		try (InputStream input = context.getAssets().open(DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME)) {
			dispatchEventJavascript = IOUtils.toString(input);
		}
	}

	/**
	 * Builds the script by plain text substitution: every {type} and {detail} placeholder in the
	 * template is replaced, so for eventType nativeLowMemory and detail LOW MEMORY each {type}
	 * becomes nativeLowMemory. The values are inserted verbatim, with no escaping.
	 */
	protected void dispatchWindowEvent(String eventType, String eventDetail) {
		executeJavascript(
				Util.notNull(dispatchEventJavascript)
						.replace(DISPATCH_EVENT_TYPE, Util.notNull(eventType))
						.replace(DISPATCH_EVENT_DETAIL, Util.notNull(eventDetail))
		);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A failed load is only logged, so the activity still starts, just without an event
		// template.
		try {
			loadDispatchEventJavascript(this);
		} catch (Exception e) {
			Logger.logDebugException("failed to load event dispatcher javascript", e);
		}

		// The bridge is registered only when the subclass supplies both an object and a name.
		// getWebView is called at this point, so it must already return the view during
		// super.onCreate.
		Object javascriptInterface = getJavascriptInterface();
		if (javascriptInterface != null
				&& getJavascriptInterfaceName() != null) {
			safelyAddJavascriptInterface(javascriptInterface, getJavascriptInterfaceName());
		}
	}

	/**
	 * reloads the currently loaded page
	 */
	protected void reload(){
		getWebView().reload();
	}

	@NotNull
	protected abstract WebView getWebView();

	protected abstract Object getJavascriptInterface();

	protected abstract String getJavascriptInterfaceName();

	protected void setupWebView() {
		WebView webView = getWebView();
		// Debuggable builds turn on remote inspection before the other settings are applied.
		makeWebViewDebuggableIfDebugBuild();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// The app cache lives in the activity's private cache directory.
		webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Sends geolocation prompts through the permission flow in WebViewActivityWebChromeClient.
		webView.setWebChromeClient(new WebViewActivityWebChromeClient());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// allow insecure images and media on secure pages, but no insecure scripts
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}

	/**
	 * Posts the script to the UI thread, where WebView calls must run. KitKat and later evaluate
	 * it directly and discard any result, while older versions load it as a javascript: URL.
	 * Exceptions are logged and swallowed, so callers get no failure signal.
	 */
	protected void executeJavascript(final String javascript) {
		final WebView webView = getWebView();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						webView.evaluateJavascript(javascript, null);
					} else {
						webView.loadUrl("javascript:" + javascript);
					}
				} catch (Exception e) {
					Logger.logDebugException("failed to execute js:\n" + javascript, e);
				}
			}
		});
	}

	protected void makeWebViewDebuggableIfDebugBuild() {
		// FLAG_DEBUGGABLE is set only for debuggable builds, so this path never enables WebView
		// debugging in a release build.
		if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
			makeWebviewDebuggable();
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected final void makeWebviewDebuggable() {
		// The runtime check keeps older devices from calling the KitKat-only static method, which
		// the TargetApi annotation alone would not prevent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	@SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
	private boolean safelyAddJavascriptInterface(Object bridge, String name) {
		// the JS interface is only exposed on Android 4.2 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Returns true only when the bridge was attached; onCreate ignores the result.
			getWebView().addJavascriptInterface(bridge, name);
			return true;
		} else {
			Logger.logDebug("failed to add javascript interface to webview");
			return false;
		}
	}

	protected final void sendLowMemoryWarning() {
		// Sends the low-memory notice as a window event named nativeLowMemory with detail LOW
		// MEMORY.
		dispatchWindowEvent(LOW_MEMORY_FUNCTION_NAME, "LOW MEMORY");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start hands the process-wide debug plugins callbacks into this activity, replacing
		// any earlier registration.
		JavascriptInterfaceDumpAppPlugin.getInstance().initializeInterface(new JavascriptInterfaceDumpAppPlugin.JavascriptInjector() {
			@Override
			public void executeJavascript(String javascript) {
				WebViewActivity.this.executeJavascript(javascript);
			}
		});

		PageDumpAppPlugin.getInstance().setOnReloadCommandListener(new PageDumpAppPlugin.OnReloadCommand() {
			@Override
			public void onReload() {
				// The reload is posted to the UI thread because the dumpapp command may arrive on
				// another thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reload();
					}
				});
			}
		});
	}

	protected class WebViewActivityWebChromeClient extends BaseWebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Asks for fine location at runtime and answers the WebView once the result arrives.
			// The same success flag both grants the origin and asks the WebView to remember the
			// decision.
			explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), ACCESS_FINE_LOCATION_REQUEST_CODE, new PermissionResultCallback() {
				@Override
				public void onPermissionResult(int[] permission, Status status) {
					callback.invoke(origin, status.isSuccess(), status.isSuccess());
				}
			});
		}
	}

	/**
	 * Page function called directly, unlike the other notifications, which go through
	 * dispatchWindowEvent.
	 */
	private static final String CACHE_PROGRESS_METHOD_NAME = "JeeneeBrowserAPI.offlineProgressChanged";
	protected static final String LOW_MEMORY_FUNCTION_NAME = "nativeLowMemory";
	/**
	 * Placeholders expected in the dispatch_event.js template.
	 */
	private static final String DISPATCH_EVENT_TYPE = "{type}";
	private static final String DISPATCH_EVENT_DETAIL = "{detail}";
	private static final String DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME = "dispatch_event.js";
	protected static final String CACHING_COMPLETE_EVENT_NAME = "nativeCacheComplete";
	protected static final String CACHING_PROGRESS_EVENT_NAME = "nativeCacheProgress";

	protected final void sendCachingProgress(CachingProgressInfo cachingProgressInfo) {
		// Produces, for example, try{JeeneeBrowserAPI.offlineProgressChanged(<json>)}catch(e){},
		// so a page that lacks the function throws no error.
		executeJavascript(
				surroundWithTryCatch(
						CACHE_PROGRESS_METHOD_NAME
								+ "("
								+ cachingProgressInfo.toJSON()
								+ ")"
				)
		);
	}

	private String surroundWithTryCatch(String js) {
		return "try{" + js + "}catch(e){}";
	}

	protected final void sendCachingComplete(CachingCompletionInfo cachingCompletionInfo) {
		// Completion is sent as a window event with the JSON as its detail.
		dispatchWindowEvent(CACHING_COMPLETE_EVENT_NAME, cachingCompletionInfo.toJSON());
	}

	/**
	 * Request code passed with the location permission request.
	 */
	protected static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Passes the system low-memory callback on to the page.
		sendLowMemoryWarning();
	}
}
