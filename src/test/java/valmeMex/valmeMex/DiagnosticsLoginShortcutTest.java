/*
 * Robolectric tests of the diagnostics screen and its mailed log, of the native log file across
 * launches and uncaught exceptions, of sign-in through an external browser with a fallback screen,
 * and of home screen shortcuts. The shortcut tests start a MockWebServer that answers per appId
 * with a name and an icon url. They point the app at that server through a system property, which
 * stop clears after each test and then shuts the server down.
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import okhttp3.mockwebserver.*;
import okio.Buffer;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import valmeMex.valmeMex.activities.*;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsLoginShortcutTest extends AppTest {
    /**
     * START marks each application start in the log and BANNER follows it, so splitting the log on
     * START counts the launches.
     */
    static final String START = "**** application is starting ****", BANNER = "web app shell - native log";
    final Application app = RuntimeEnvironment.getApplication();
    MockWebServer server;

    @After
    public void stop() throws IOException {
        // Clearing the host property keeps one test's server port out of the tests that follow.
        System.clearProperty(MainActivity.APP_HOST_PROPERTY);
        if (server != null) server.shutdown();
    }

    @Test
    public void diagnosticsShowsInfoAndMailsItWithTheLog() throws Exception {
        launch();
        // The started DiagnosticsActivity intent is inspected below rather than run by the
        // activity.
        page("openDiagnosticsActivity");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(text(started).endsWith("\nAndroid version: " + Build.VERSION.RELEASE
                + "\nAppsheet version code: 2 version name: 12.6\nDevice notification token: <none>"));
        // The token is stored after the intent was built but before the screen is created, and the
        // screen shows it, so the screen reads the token when it is created.
        FirebaseTokenContainer.getInstance(app).updateToken(app, "tok-1");
        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class, started).setup().get();
        String text = ((TextView) screen.findViewById(R.id.diagnostics_text)).getText().toString();
        assertTrue(text, text.startsWith("Device name: ") && text.endsWith("token: tok-1"));
        // Sending wraps a mail intent in a chooser; the mail body must equal the shown text, and
        // its stream extra must point at the log.
        screen.findViewById(R.id.send_diagnostics_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        ContentResolver resolver = app.getContentResolver();
        // The attached uri can be read through the content resolver and holds the log's start
        // marker.
        assertTrue(IOUtils.toString(resolver.openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM)), "UTF-8").contains(START));
        File other = new File(app.getFilesDir(), "private.txt");
        assertTrue(other.createNewFile());
        try {
            // A file in the same private directory that was never passed to allowFile must not be
            // readable, even through a well-formed content uri.
            resolver.openInputStream(Uri.parse("content://valmeMex.valmeMex.privatefiles" + other.getAbsolutePath()));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Builds a diagnostics screen from the intent and returns the text it shows.
     */
    private static String text(Intent intent) {
        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class, intent).setup().get();
        return ((TextView) screen.findViewById(R.id.diagnostics_text)).getText().toString();
    }

    @Test
    public void logKeepsLaunchesIsCutAtStartAndRecordsUncaughtExceptions() throws Exception {
        // The default handler is saved and restored in finally because app.onCreate installs its
        // own, which would otherwise carry over into later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        try {
            // Two parts mean the test application's own start wrote exactly one marker.
            assertEquals(2, log().split(java.util.regex.Pattern.quote(START)).length);
            // Set before the second onCreate, so the app's handler wraps this recorder, which
            // shows whether the exception is passed on.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
            app.onCreate();
            String[] launches = log().split(java.util.regex.Pattern.quote(START));
            // Three parts: the log now holds both launches, each followed by its banner.
            assertEquals(3, launches.length);
            assertTrue(launches[1].contains(BANNER) && launches[2].contains(BANNER));
            Throwable boom = new IllegalStateException("boom");
            // Calling the installed handler directly makes it log the message and stack trace and
            // then hand the same exception to the recorder.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, handed[0]);
            assertTrue(log().contains("top level exception caught, logging it and aborting"));
            assertTrue(log().contains("java.lang.IllegalStateException: boom"));

            // 6 << 20 is 6 MiB of filler, more than the 5 MiB that the next start keeps.
            byte[] filler = new byte[6 << 20];
            Arrays.fill(filler, (byte) 'x');
            Path path = Paths.get(Logger.getPathToLogFile(app));
            Files.write(path, filler, StandardOpenOption.APPEND);
            app.onCreate();
            String log = log();
            // After trimming at start, the log is just over 5 MiB: the kept tail of the filler
            // plus the new launch's lines, which are under 2000 characters.
            assertTrue(log.length() > 5 << 20 && log.length() < (5 << 20) + 2000);
            // Trimming keeps the end of the file, so the log now begins inside the filler, and the
            // newest START is still followed by its banner.
            assertTrue(log.startsWith("xxx"));
            assertTrue(log.substring(log.indexOf(START)).contains(BANNER));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private String log() throws Exception {
        // Log writes go through the background thread, so it is drained four times before the file
        // is read.
        for (int i = 0; i < 4; i++) awaitBackgroundThread();
        return new String(Files.readAllBytes(Paths.get(Logger.getPathToLogFile(app))), "UTF-8");
    }

    @Test
    public void signInOpensTheSelectedBrowserElseTheMissingBrowserScreen() throws Exception {
        launch();
        String url = "http://localhost/signin";
        // No app handles http views yet, so sign-in opens MissingBrowserActivity.
        page("GoogleSignIn", url);
        Intent missing = shadowOf(activity).getNextStartedActivity();
        assertEquals(MissingBrowserActivity.class.getName(), missing.getComponent().getClassName());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "test.browser";
        // The browser package gets a signature, and its activity then gets a view filter for http
        // and https with the browsable category.
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        install("test.browser", filter);
        page("GoogleSignIn", url);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Sign-in now targets the installed browser by package, and the page is told through
        // nativeExternalLoginStarted.
        assertEquals("test.browser", opened.getPackage());
        assertEquals(url, opened.getDataString());
        assertTrue(lastScript().contains("nativeExternalLoginStarted"));

        page("triggerChromeInstall");
        MissingBrowserActivity screen = Robolectric.buildActivity(MissingBrowserActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.install_browser_button).performClick();
        idle();
        // With no activity for market uris, the install button shows a toast instead of starting
        // anything.
        assertEquals("No app store is installed.", ShadowToast.getTextOfLatestToast());
        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addCategory(Intent.CATEGORY_DEFAULT);
        store.addDataScheme("market");
        install("test.store", store);
        screen.findViewById(R.id.install_browser_button).performClick();
        // Once a store exists, the button opens the store's details page for the package named in
        // the uri.
        assertEquals("market://details?id=com.android.chrome", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    private void install(String pkg, IntentFilter filter) throws Exception {
        // Registers a ".Main" activity in the package and gives it the filter, so intent
        // resolution finds it.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createShortcutPinsTheServersNameIconAndStartLink() throws Exception {
        serve();
        // The template and createShortcut extras on the launch intent pin a shortcut for app2 as
        // well.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("template", "app2").putExtra("createShortcut", true));
        page("createShortcut", "app1");
        awaitBackgroundThread();
        Map<String, ShortcutInfo> pinned = byId(app.getSystemService(ShortcutManager.class).getPinnedShortcuts());
        assertEquals(new HashSet<>(Arrays.asList("app1", "app2")), pinned.keySet());
        ShortcutInfo shortcut = pinned.get("app1");
        assertEquals("Name app1", shortcut.getShortLabel().toString());
        // The shortcut opens the app by id with createShortcut set to false.
        assertEquals("appsheet://?appId=app1&createShortcut=false", shortcut.getIntent().getDataString());
        Bitmap icon = shortcut.getIcon().getBitmap();
        // The server's 64x64 red PNG is scaled to 192 pixels, and the center pixel stays opaque
        // red.
        assertEquals(192, icon.getWidth());
        assertEquals(0xFFFF0000, icon.getPixel(96, 96));
        // noicon points at /none.png, which the server answers with 404, while broken gets a 500;
        // both end in the same failure toast.
        page("createShortcut", "noicon");
        awaitBackgroundThread();
        assertEquals("Failed to create shortcut.\nMake sure device has internet connectivity.", ShadowToast.getTextOfLatestToast());
        // Reset so that the next check cannot pass on the previous toast.
        ShadowToast.reset();
        page("createShortcut", "broken");
        awaitBackgroundThread();
        assertEquals("Failed to create shortcut.\nMake sure device has internet connectivity.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setCurrentAppGuidKeepsDynamicShortcutsOfTheThreeLatestApps() throws Exception {
        serve();
        launch();
        dynamic("c", "c");
        dynamic("b", "c", "b");
        dynamic("a", "c", "b", "a");
        // The set after d shows that this call added no shortcut and that c, the oldest, was
        // dropped.
        page("setCurrentAppGuid", "c37bc8a4-6b53-4e71-812c-2348072cbf2e");
        dynamic("d", "b", "a", "d");
        ShortcutInfo d = byId(app.getSystemService(ShortcutManager.class).getDynamicShortcuts()).get("d");
        assertEquals("Name d", d.getShortLabel().toString());
        assertEquals("appsheet://?appId=d&createShortcut=false", d.getIntent().getDataString());
    }

    private void dynamic(String appId, String... expected) throws InterruptedException {
        page("setCurrentAppGuid", appId);
        Set<String> ids = null;
        // Shortcuts are updated off the test thread, so this polls every 50 ms, for up to 5
        // seconds, until the set matches.
        for (int i = 0; i < 100 && !new HashSet<>(Arrays.asList(expected)).equals(ids); i++) {
            Thread.sleep(50);
            ids = byId(app.getSystemService(ShortcutManager.class).getDynamicShortcuts()).keySet();
        }
        assertEquals(new HashSet<>(Arrays.asList(expected)), ids);
    }

    private static Map<String, ShortcutInfo> byId(List<ShortcutInfo> shortcuts) {
        // toMap throws on duplicate ids, so two shortcuts sharing an id fail the test.
        return shortcuts.stream().collect(Collectors.toMap(ShortcutInfo::getId, s -> s));
    }

    private void serve() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Fills every pixel of the 64x64 image with pure red, row by row: i % 64 is x and i / 64
        // is y.
        for (int i = 0; i < 64 * 64; i++) image.setRGB(i % 64, i / 64, 0xFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String appId = request.getRequestUrl().queryParameter("appId");
                // Requests without appId are for images: /icon.png gets the PNG and every other
                // path gets 404.
                if (appId == null) return request.getPath().equals("/icon.png") ? new MockResponse().setBody(new Buffer().write(png.toByteArray())) : new MockResponse().setResponseCode(404);
                if (appId.equals("broken")) return new MockResponse().setResponseCode(500);
                // Each app's metadata is JSON with an icon url on this server and a name of "Name
                // " followed by the appId.
                return new MockResponse().setBody("{\"IconUrl\":\"" + server.url(appId.equals("noicon") ? "/none.png" : "/icon.png")
                        + "\",\"HomescreenAppName\":\"Name " + appId + "\"}");
            }
        });
        server.start();
        // The app reads its host from this property, so all its requests reach the mock server.
        System.setProperty(MainActivity.APP_HOST_PROPERTY, "http://localhost:" + server.getPort());
    }
}
