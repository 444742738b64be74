/*
 * Base for the Robolectric tests. launch builds MainActivity through its lifecycle with an intent
 * and keeps the controller, activity and web view in fields that the other helpers read. page
 * calls a method on the object the web view exposes as JeeneeAndroid by reflection, after first
 * reporting the scripts loaded, and then drains the main looper. The script helpers read what the
 * recording web view shadow captured, the wait helpers drain the main looper and the shared
 * background thread, and dumpapp runs a Stetho command against the running application.
 */
package valmeMex.valmeMex;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.stetho.dumpapp.Dumper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.GenericBackgroundThread;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: MainActivity started as the system starts it, the page's side of the
 * JeeneeAndroid bridge, and waits for the app's threads.
 */
public abstract class AppTest {
    /**
     * Tests pass this as the app guid to check how links carrying the app's own id are handled.
     */
    public static final String WHITE_LABEL_APP_ID = "YOUR_APPSHEET_APP_ID";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;

    protected MainActivity launch(Intent intent) {
        // setup runs the activity through create, start, resume and becoming visible, so it is
        // fully shown when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Valid only after launch; page, scripts and loadedUrl all read this field.
        webView = activity.findViewById(R.id.appsheet_webview);
        return activity;
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Calls the bridge as the page's JavaScript does; the page has reported its scripts loaded. */
    protected Object page(String method, Object... args) {
        Object bridge = shadowOf(webView).getJavascriptInterface("JeeneeAndroid");
        try {
            if (!"onJavaScriptLoaded".equals(method)) {
                // The recursive call reports loading first, so every bridge method runs with the
                // page's scripts marked ready; the name check ends the recursion.
                page("onJavaScriptLoaded");
            }
            for (Method candidate : bridge.getClass().getDeclaredMethods()) {
                // Methods are matched by name and argument count, not by types, and arguments are
                // passed as given, so boxed values must fit the parameters, as with 2L, 1L and 3
                // for startLocationUpdates.
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    candidate.setAccessible(true);
                    Object result = candidate.invoke(bridge, args);
                    // Drains the main looper so that work the bridge posted, such as evaluated
                    // scripts, is visible when page returns.
                    idle();
                    return result;
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including an exception thrown inside the bridge method, fail
            // the test.
            throw new AssertionError(e);
        }
        throw new AssertionError("no bridge method " + method);
    }

    protected List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    protected String lastScript() {
        List<String> scripts = scripts();
        // Null when no script has been evaluated yet.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    protected String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the work posted to the shared background thread so far has run. */
    protected static void awaitBackgroundThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        GenericBackgroundThread.getInstance().postWork(done::countDown);
        // The wait ends after ten seconds without failing, and idle then runs any callbacks that
        // the background work posted to the main looper.
        done.await(10, TimeUnit.SECONDS);
        idle();
    }

    /** Runs a dumpapp command line through Stetho's Dumper with the plugins the app registers. */
    protected static String dumpapp(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppSheetApplication app = (AppSheetApplication) RuntimeEnvironment.getApplication();
        // Stdin is empty and stderr is discarded, so only what the command writes to stdout is
        // returned.
        new Dumper(app.get()).dump(new ByteArrayInputStream(new byte[0]), new PrintStream(out, true), new PrintStream(new ByteArrayOutputStream()), args);
        return out.toString();
    }
}
