/*
 * Drives MainActivity under Robolectric and checks each launch intent, page command, outside link
 * and dumpapp command by what follows: the URL the web view loads, a toast or dialog, or the next
 * activity started. The start helper builds the expected start-page URL, and the other helpers
 * build intents, deliver them to the running activity, or register fake handler activities. The
 * activity, webView and controller they act on come from AppTest. A WebView shadow, installed on
 * the class through @Config, keeps in a static flag the last value passed to
 * setWebContentsDebuggingEnabled.
 */
package valmeMex.valmeMex;

import android.content.*;
import android.graphics.Color;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.*;

import java.nio.file.*;
import java.time.Duration;

import okhttp3.mockwebserver.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import valmeMex.valmeMex.activities.*;
import valmeMex.valmeMex.helpers.Logger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's launch intents, bridge calls, outside links and debug commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigationTest.DebugWebView.class)
public class NavigationTest extends AppTest {
	/**
	 * WL is the white-label app id. HOST is the one host whose url, login and start links the
	 * tests expect to be followed; links to other hosts fall back to the start page or leave the
	 * current page.
	 */
	static final String WL = WHITE_LABEL_APP_ID, HOST = "https://www.appsheet.com";

	@Implements(WebView.class)
	public static class DebugWebView extends RecordingWebView {
		/**
		 * The flag is static, so it lasts from one test to the next; enableWebViewDebugging resets
		 * it to false before it acts.
		 */
		static boolean debug;

		/**
		 * This replaces the static platform method, so a test can read the last value passed to
		 * it.
		 */
		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean on) {
			debug = on;
		}
	}

	static String start(String hash, boolean close) {
		// The expected URL is the configured host, then fixed query parameters and the OS release,
		// then the hash appended unchanged. For example, start("#b", false) ends in
		// closeAfterSync=false...whitelabel=true#b, and start("", false) has no fragment.
		return MainActivity.getAppSheetHost() + "?appver=12.6&android=true&from=" + WL + "&closeAfterSync=" + close + "&a=1t&osv="
				+ Build.VERSION.RELEASE + "&wlg=appsheet-" + WL + "&whitelabel=true" + hash;
	}

	void at(String url) {
		// Compares the expected URL with the web view's last loaded URL, which loadedUrl reads
		// from AppTest.
		assertEquals(url, loadedUrl());
	}

	static Intent view(String uri) {
		// A VIEW intent, as if a link were tapped.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	static Intent note(String name, String app, String hash) {
		// Builds an intent as if a notification were tapped: the isNotification flag, a name such
		// as DEEP_LINK or OPEN_APP, the target app id and the hash state, which can be null.
		return new Intent().putExtra("isNotification", "1").putExtra("name", name).putExtra("appGuid", app).putExtra("hashState", hash);
	}

	void newIntent(Intent intent) {
		// Delivers the intent to the running activity instead of relaunching it, then idles so its
		// work is done before the caller asserts.
		controller.newIntent(intent);
		idle();
	}

	Intent next() {
		// Takes the next recorded activity start, or null if none was started, as
		// pushToWearableOnlyLogs checks.
		return shadowOf(activity).getNextStartedActivity();
	}

	static String toast() {
		// Returns null when no toast has been shown, which scriptsWaitForOnJavaScriptLoaded relies
		// on before its timeout.
		return ShadowToast.getTextOfLatestToast();
	}

	void install(String pkg, String... categories) {
		// Registers an activity named pkg + ".A" whose VIEW filter accepts the demo scheme with
		// the given categories, so demo: intents can resolve to it.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("demo");
		for (String category : categories) {
			filter.addCategory(category);
		}
		ComponentName name = new ComponentName(pkg, pkg + ".A");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		// On a second call for the same package the activity is not added again, but the new
		// filter is added to it; intentLinksOpenOnlyBrowsableTargets relies on this to add
		// BROWSABLE later.
		packages.addActivityIfNotPresent(name);
		packages.addIntentFilterForActivity(name, filter);
	}

	@Test
	public void urlExtraInsideTheHostLoadsAndClearsHistory() {
		// A url extra on HOST is loaded exactly as given, and the first onPageFinished after it is
		// expected to clear history.
		launch(new Intent().putExtra("url", HOST + "/x"));
		at(HOST + "/x");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, HOST);
		assertTrue(shadowOf(webView).wasClearHistoryCalled());
		// A url on another host is not loaded: the new activity shows the start page, and
		// onPageFinished does not clear history.
		launch(new Intent().putExtra("url", "https://other.example/x"));
		shadowOf(webView).getWebViewClient().onPageFinished(webView, HOST);
		at(start("", false));
		assertFalse(shadowOf(webView).wasClearHistoryCalled());
	}

	@Test
	public void shortcutExtrasAndLinks() throws Exception {
		// Three 404 responses, one for each request expected from the three intents that set
		// createShortcut=true. The fourth intent sets it to false and must send nothing.
		MockWebServer server = new MockWebServer();
		for (int n = 0; n < 3; n++) {
			server.enqueue(new MockResponse().setResponseCode(404));
		}
		try {
			// Points the app host at the mock server with the trailing slash removed, so start()
			// yields host + "?..." as before. The property is cleared in finally so later tests
			// get the default host.
			System.setProperty(MainActivity.APP_HOST_PROPERTY, server.url("").toString().replaceAll("/$", ""));
			// The template extra, the appid extra and the link with createShortcut=true each lead
			// to one shortcutinfo request for WL.
			launch(new Intent().putExtra("template", WL).putExtra("createShortcut", true));
			at(start("", false));
			newIntent(new Intent().putExtra("appid", WL).putExtra("createShortcut", true));
			newIntent(view("appsheet://?appId=" + WL + "&createShortcut=true"));
			newIntent(view("appsheet://?appId=" + WL + "&createShortcut=false"));
			// Waits for background work before counting the server's requests.
			awaitBackgroundThread();
			assertEquals(3, server.getRequestCount());
			// Only the first recorded request is checked, for its path and appId query.
			assertEquals("/api/shortcutinfo?appId=" + WL, server.takeRequest().getPath());
			// A template other than WL still opens the white-label start page, with no fragment.
			launch(new Intent().putExtra("template", "other"));
			at(start("", false));
		} finally {
			System.clearProperty(MainActivity.APP_HOST_PROPERTY);
			server.shutdown();
		}
	}

	@Test
	public void appLoginAndStartLinksOpen() {
		// An app link for WL and the /start/WL path on HOST both open the start page carrying the
		// link's fragment.
		launch(view("appsheet://app?appGuid=" + WL + "#view=A"));
		at(start("#view=A", false));
		newIntent(view(HOST + "/start/" + WL + "#row=3"));
		at(start("#row=3", false));
		// A login returnticket is loaded when it is on HOST. One on another host is ignored, and
		// the page stays on the last ticket.
		newIntent(view("appsheet://login?returnticket=" + Uri.encode(HOST + "/t")));
		at(HOST + "/t");
		newIntent(view("appsheet://login?returnticket=" + Uri.encode("https://other.example/t")));
		at(HOST + "/t");
		// An app link for another app id leaves the running page as it is. On a fresh launch, that
		// link and a link with no appGuid both give the plain start page.
		newIntent(view("appsheet://app?appGuid=other&x=1#view=B"));
		at(HOST + "/t");
		launch(view("appsheet://app?appGuid=other#view=A"));
		at(start("", false));
		launch(view("appsheet://app#view=A"));
		at(start("", false));
	}

	@Test
	public void notificationsOpenOnlyTheWhiteLabelApp() {
		// DEEP_LINK puts hashState in as the fragment and OPEN_APP opens without one. For another
		// app id, either one ends on the plain start page.
		launch(note("DEEP_LINK", WL, "#n=1"));
		at(start("#n=1", false));
		newIntent(note("OPEN_APP", WL, null));
		at(start("", false));
		newIntent(note("DEEP_LINK", "other", "#n=2"));
		at(start("", false));
		launch(note("OPEN_APP", "other", null));
		at(start("", false));
	}

	@Test
	public void deepLinkWithoutHashIsInvalid() {
		// A hashState without a leading # is rejected with a toast, and the start page loads
		// without it.
		launch(note("DEEP_LINK", WL, "view=A"));
		idle();
		assertEquals("Invalid deep link.", toast());
		at(start("", false));
	}

	@Test
	public void navigateToApp() {
		launch();
		page("navigateToApp", WL, "#b");
		at(start("#b", false));
	}

	@Test
	public void navigateToAppAndCloseAfterSync() {
		launch();
		// The same as navigateToApp, but the URL carries closeAfterSync=true.
		page("navigateToAppAndCloseAfterSync", WL, "#a");
		at(start("#a", true));
	}

	@Test
	public void hideLoadingViewUntilAPageStarts() {
		launch();
		View loading = activity.findViewById(R.id.loading_view);
		// Hiding makes the loading view INVISIBLE, and the next onPageStarted shows it again.
		page("hideLoadingView");
		assertEquals(View.INVISIBLE, loading.getVisibility());
		shadowOf(webView).getWebViewClient().onPageStarted(webView, HOST, null);
		idle();
		assertEquals(View.VISIBLE, loading.getVisibility());
	}

	@Test
	public void goBackInTheBrowserElseAskToClose() {
		launch();
		// With history, goBack(true) calls WebView.goBack once. goBack(false) opens a dialog whose
		// positive button moves the task to the back.
		shadowOf(webView).setCanGoBack(true);
		page("goBack", true);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		page("goBack", false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void backButtonRunsBackScript() {
		launch();
		// Back press is expected to run only the page's back script.
		activity.onBackPressed();
		idle();
		assertEquals("JeeneeAndroid.goBack(true);", lastScript().trim());
	}

	@Test
	public void closeAppSheet() {
		launch();
		page("closeAppSheet", "");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setStatusBarColorIgnoresUnparsableColours() {
		launch();
		// The valid colour is applied and the unparsable one is ignored, so the bar stays red.
		page("setStatusBarColor", "#ff0000");
		page("setStatusBarColor", "reddish");
		assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
	}

	@Test
	public void setCurrentTemplate() {
		launch();
		page("setCurrentTemplate", "Orders");
		assertEquals("Orders", activity.getCurrentAppLongName());
	}

	@Test
	public void scriptsWaitForOnJavaScriptLoaded() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		launch();
		// onLowMemory queues a script, and none runs before the page reports onJavaScriptLoaded,
		// even after a second.
		activity.onLowMemory();
		looper.idleFor(Duration.ofSeconds(1));
		assertTrue(scripts().isEmpty());
		// Once the page reports onJavaScriptLoaded, the queued script runs within 100 ms.
		page("onJavaScriptLoaded");
		looper.idleFor(Duration.ofMillis(100));
		assertEquals(1, scripts().size());
		// On a fresh launch that never gets the signal, the error toast appears between 4900 and
		// 5000 ms, and the queued script still has not run.
		launch();
		activity.onLowMemory();
		looper.idleFor(Duration.ofMillis(4900));
		assertNull(toast());
		looper.idleFor(Duration.ofMillis(100));
		assertEquals("An error has occurred", toast());
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void clearCookies() {
		launch();
		CookieManager.getInstance().setCookie(HOST, "a=b");
		page("clearCookies");
		assertNull(CookieManager.getInstance().getCookie(HOST));
	}

	@Test
	public void enableWebViewDebugging() {
		launch();
		// Reset here because the static flag may still be true from an earlier test.
		DebugWebView.debug = false;
		page("enableWebViewDebugging");
		assertTrue(DebugWebView.debug);
	}

	@Test
	public void pushToWearableOnlyLogs() throws Exception {
		launch();
		// The call only writes a line to the log file; no activity is started.
		page("pushToWearable");
		awaitBackgroundThread();
		awaitBackgroundThread();
		assertTrue(new String(Files.readAllBytes(Paths.get(Logger.getPathToLogFile(activity)))).contains("wearable is not yet enabled"));
		assertNull(next());
	}

	@Test
	public void lowMemoryDispatchesTheWindowEvent() {
		launch();
		page("onJavaScriptLoaded");
		activity.onLowMemory();
		idle();
		assertTrue(lastScript().contains("CustomEvent('nativeLowMemory', { detail: 'LOW MEMORY' })"));
	}

	@Test
	public void pdfLinksOpenThePdfViewer() throws Exception {
		launch();
		// Before the link is opened, the auth cookie and the current app name (the second argument
		// of cacheFiles) are set; both must reach the PDF viewer as extras.
		page("setAuthCookie", "k=v");
		page("cacheFiles", "[]", "Orders", "done()");
		// Polls at most 99 times (n++ < 99 is true for n = 0 to 98), 50 ms apart, idling after
		// each, until done() is the last script.
		for (int n = 0; n++ < 99 && !"done()".equals(lastScript()); idle()) {
			Thread.sleep(50);
		}
		page("externalLink", HOST + "/a.pdf");
		Intent intent = next();
		assertEquals(PdfViewerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(HOST + "/a.pdf", intent.getStringExtra("pdf_url"));
		assertEquals("Orders", intent.getStringExtra("appLongName"));
		assertEquals("k=v", intent.getStringExtra("extra_auth_cookie"));
	}

	@Test
	public void intentLinksOpenOnlyBrowsableTargets() {
		launch();
		String url = "intent://x#Intent;scheme=demo;package=p.q;component=p.q/.B;end";
		// A filter without BROWSABLE does not count, so the first try gives a toast naming the
		// package. After BROWSABLE is added, the started intent has that category and no explicit
		// component.
		install("p.q", Intent.CATEGORY_DEFAULT);
		page("externalLink", url);
		assertEquals("No installed app can open p.q", toast());
		install("p.q", Intent.CATEGORY_DEFAULT, Intent.CATEGORY_BROWSABLE);
		page("externalLink", url);
		Intent intent = next();
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(intent.getComponent());
	}

	@Test
	public void otherLinksShowInTheirOwnWebView() {
		launch();
		page("externalLink", "https://other.example/doc");
		// Starts ExternalContentActivity with the recorded intent and takes the first child of its
		// content view as its web view. That web view loads the link and has no page bridge
		// interface.
		WebView own = (WebView) ((ViewGroup) Robolectric.buildActivity(ExternalContentActivity.class, next()).setup().get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://other.example/doc", shadowOf(own).getLastLoadedUrl());
		assertNull(shadowOf(own).getJavascriptInterface("JeeneeAndroid"));
	}

	@Test
	public void openInNativeBrowser() {
		launch();
		// With no handler, a toast reports the url. After a DEFAULT demo: handler is installed,
		// the url itself is started.
		page("openInNativeBrowser", "demo://x");
		assertEquals("No app can handle url: demo://x", toast());
		install("p.b", Intent.CATEGORY_DEFAULT);
		page("openInNativeBrowser", "demo://x");
		assertEquals("demo://x", next().getDataString());
	}

	@Test
	public void openMap() {
		launch();
		// Registers the maps activity so that openMap's intent is sent to that exact component.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
		page("openMap", "geo:0,0?q=x");
		Intent intent = next();
		assertEquals("geo:0,0?q=x", intent.getDataString());
		assertEquals("com.google.android.maps.MapsActivity", intent.getComponent().getClassName());
	}

	@Test
	public void shareTextOffersAChooser() {
		launch();
		// The chooser's title is the second argument, and the intent it wraps carries the text.
		page("shareText", "hello", "Share");
		Intent chooser = next();
		assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void dumpappCommandsReachTheRunningPage() {
		launch();
		page("onJavaScriptLoaded");
		// js exec runs the given script as is. js open-app makes the page call navigateToApp with
		// an empty second argument. page reload reloads the web view once.
		dumpapp("js", "exec", "a()");
		idle();
		assertEquals("a()", lastScript());
		dumpapp("js", "open-app", WL);
		idle();
		assertTrue(lastScript().contains("JeeneeAndroid.navigateToApp(\"" + WL + "\", \"\")"));
		dumpapp("page", "reload");
		idle();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}
}
