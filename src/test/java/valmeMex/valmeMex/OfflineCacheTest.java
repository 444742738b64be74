/*
 * Tests the offline cache behind the page's cacheFiles, clearCache, setCurrentTemplate and
 * externalLink commands against a MockWebServer: downloads, progress and completion scripts,
 * database rows, files, request interception, restart cleanup, PDF opening and the dumpapp cache
 * commands. The server answers each path with a text/css body that echoes the path, answers 404
 * for paths starting with /bad, and holds /slow requests until the slow latch opens. Each test
 * starts with the server running and the activity launched. Because downloads finish off the main
 * thread, the helpers poll the recorded scripts with short sleeps and idles.
 */
package valmeMex.valmeMex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valmeMex.valmeMex.activities.PdfViewerActivity;
import valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper;
import valmeMex.valmeMex.storage.OfflineCache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest extends AppTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * A one-shot gate for /slow requests. The newcomer thread counts it down, and stop does too;
     * counting down once it is already zero does nothing.
     */
    private final CountDownLatch slow = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                if (path.startsWith("/slow")) {
                    // The wait ends after 10 seconds at most, so a held request cannot block
                    // forever.
                    slow.await(10, TimeUnit.SECONDS);
                }
                return path.startsWith("/bad") ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setHeader("Content-Type", "text/css").setBody("body " + path);
            }
        });
        server.start();
        launch();
    }

    @After
    public void stop() throws Exception {
        // Opens the latch first so that a held dispatch can return before the server shuts down.
        slow.countDown();
        server.shutdown();
    }

    @Test
    public void cacheFilesDownloadsNewUrlsReportsProgressAndFollowsTheList() throws Exception {
        String a = url("/a.css"), b = url("/b.css"), bad = url("/bad.css");
        // The list holds a twice, a blank entry, an empty entry, b and a url that gets 404.
        // Expected: progress reports total 3 and cached 3, the server sees 3 requests, and the
        // failed url gets no file.
        String out = cache("done()", a, " ", "", a, b, bad);
        assertTrue(out, out.contains("JeeneeBrowserAPI.offlineProgressChanged({\"total\":3,\"cached\":3})"));
        assertTrue(out, out.contains("CustomEvent('nativeCacheComplete', { detail: '{\"completionType\":\"CacheChanged\"}'"));
        assertEquals(3, server.getRequestCount());
        assertNull(file(bad));
        String bFile = file(b);
        // Caching the same urls again requests nothing and reports NoUpdate.
        assertTrue(cache("again()", a, b).contains("NoUpdate"));
        assertEquals(3, server.getRequestCount());
        // A shorter list removes b's file and its row.
        cache("less()", a);
        assertFalse(new File(bFile).exists());
        String rows = rows();
        assertTrue(rows, rows.contains(a) && !rows.contains(b) && !rows.contains(bad));
        // Malformed JSON leaves the rows unchanged and its callback never runs. The 300 ms sleep
        // gives background work time to happen first.
        page("cacheFiles", "[nonsense", "t", "never()");
        Thread.sleep(300);
        idle();
        assertEquals(rows, rows());
        assertFalse(scripts().contains("never()"));
    }

    @Test
    public void requestsMadeWhileOneRunsWaitTheirTurnAndAllFinish() throws Exception {
        final OfflineCache cache = OfflineCache.getInstance(activity);
        page("cacheFiles", "[\"" + url("/slow") + "\"]", "1", "q1()");
        // Waits until the slow download reaches the server, so that q2 and q3 are sent while it is
        // still running.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        page("cacheFiles", "[\"" + url("/c") + "\"]", "2", "q2()");
        page("cacheFiles", "[\"" + url("/d") + "\"]", "3", "q3()");
        Thread.sleep(300);
        // Only the slow request has reached the server, so the later requests wait for it instead
        // of running alongside it.
        assertEquals(1, server.getRequestCount());
        // a request that arrives just as the running one finishes
        Thread newcomer = new Thread(() -> {
            // Takes the cache object's monitor, opens the latch, and parks 0.5 s while still
            // holding the monitor. It then makes its own call with an empty list for app 4.
            synchronized (cache) {
                slow.countDown();
                LockSupport.parkNanos(500_000_000L);
                cache.setCachedFilesForAppTemplate(activity, "4", new String[0], () -> { });
            }
        });
        newcomer.start();
        // All three callbacks must still arrive, and the newcomer must end within 5 seconds.
        String out = await("q1()", "q2()", "q3()");
        assertTrue(out, out.contains("q2()") && out.contains("q3()"));
        newcomer.join(5000);
        assertFalse(newcomer.isAlive());
    }

    @Test
    public void theWebViewAnswersCachedUrlsOfTheCurrentAppFromTheirFiles() throws Exception {
        String a = url("/a.css");
        cache("done()", a);
        // Nothing is intercepted before a current template is set, even for a url that is cached.
        assertNull(intercept(a));
        page("setCurrentTemplate", "t");
        // With t as the current template, the cached url is served from its file with the stored
        // MIME type, and an uncached url is not intercepted.
        WebResourceResponse response = intercept(a);
        assertEquals("text/css", response.getMimeType());
        assertEquals("body /a.css", IOUtils.toString(response.getData(), "UTF-8"));
        assertNull(intercept(url("/b.css")));
    }

    @Test
    public void theCacheOutlivesARestartAndOrphanFilesGo() throws Exception {
        String a = url("/a.css");
        cache("done()", a);
        // A file placed next to the cached one, with no row of its own, is expected to be deleted
        // at the next start.
        File orphan = new File(new File(file(a)).getParentFile(), "orphan");
        assertTrue(orphan.createNewFile());
        controller.pause().stop().destroy();
        // Resets the named static fields of OfflineCache, so the relaunch builds a new instance
        // from the database and folder already on disk.
        TestAppSheetApplication.reset(OfflineCache.class, "instance", "offlineCachePath");
        launch();
        assertFalse(orphan.exists());
        page("setCurrentTemplate", "t");
        assertEquals("body /a.css", IOUtils.toString(intercept(a).getData(), "UTF-8"));
    }

    @Test
    public void clearCacheRemovesEveryRowAndFileAndCanRunTwice() throws Exception {
        cache("done()", url("/a.css"), url("/b.css"));
        File folder = new File(file(url("/a.css"))).getParentFile();
        page("clearCache");
        // Afterwards the folder is empty and no Url values are listed. A second clear on the empty
        // cache must not throw.
        assertEquals(0, folder.list().length);
        assertFalse(rows().contains("Url="));
        page("clearCache");
    }

    @Test
    public void pdfLinksOpenTheCachedFileOrDownloadItWithTheAuthCookie() throws Exception {
        ComponentName viewer = new ComponentName("pdf.viewer", "pdf.viewer.View");
        // Registers a viewer that accepts application/pdf, so the view intent for a PDF can
        // resolve.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        String cached = url("/cached.pdf");
        cache("done()", cached);
        // Takes the cached.pdf request off the queue, so that the later takeRequest returns the
        // new.pdf download.
        server.takeRequest();
        // A cached PDF is opened from its file, and no new request is made.
        assertEquals(file(cached), openPdf(cached).getData().getPath());
        assertEquals(1, server.getRequestCount());
        page("setAuthCookie", "c00kie");
        // An uncached PDF is downloaded with the auth cookie sent as .JEENEEATH=value, and its
        // file is opened.
        Intent view = openPdf(url("/new.pdf"));
        assertEquals("body /new.pdf", FileUtils.readFileToString(new File(view.getData().getPath()), "UTF-8"));
        assertEquals(".JEENEEATH=c00kie", server.takeRequest().getHeader("Cookie"));
        // A failed download starts nothing and shows the failure string.
        assertNull(openPdf(url("/bad.pdf")));
        assertEquals(activity.getString(R.string.pdf_download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dumpappListsPrintsAndClearsTheCache() throws Exception {
        String a = url("/a.css");
        cache("done()", a);
        String name = new File(file(a)).getName();
        // list prints one tab-separated line for each entry: app id, url, file name, MIME type.
        assertEquals("t\t" + a + "\t" + name + "\ttext/css\n", dumpapp("cache", "list"));
        assertEquals("body /a.css\n", dumpapp("cache", "print", name));
        assertEquals("cleared the offline cache\n", dumpapp("cache", "clear"));
        assertEquals("", dumpapp("cache", "list"));
        assertTrue(dumpapp("cache").startsWith("Usage: dumpapp cache <command>"));
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /** The page caches the urls for app "t"; returns the scripts up to its callback and the completion event. */
    private String cache(String callback, String... urls) throws Exception {
        // Clearing first means the returned text holds only this call's scripts, so a done() left
        // from an earlier call cannot end the wait.
        scripts().clear();
        page("cacheFiles", new JSONArray(Arrays.asList(urls)).toString(), "t", callback);
        return await(callback, "nativeCacheComplete");
    }

    private String await(String... parts) throws InterruptedException {
        // Polls at most 500 times, 20 ms apart (about 10 s), idling after each, until every part
        // appears in the joined scripts. It returns the text even on timeout, and callers put it
        // in assertion messages.
        String all = "";
        for (int i = 0; i < 500; i++) {
            all = String.join("\n", scripts());
            boolean done = true;
            for (String part : parts) {
                done &= all.contains(part);
            }
            if (done) {
                break;
            }
            Thread.sleep(20);
            idle();
        }
        return all;
    }

    private String file(String url) {
        // Looks only at app t; returns null when the url has no cached entry.
        OfflineCache.CachedFileMetadata cached = OfflineCache.getInstance(activity).getCachedDataForUrl(activity, "t", url);
        return cached == null ? null : cached.getFilePath();
    }

    private String rows() {
        // Dumps the Url and FileName rows. The substring drops the first line, which names the
        // cursor object and so would differ from call to call; this keeps the comparison of two
        // calls steady.
        String dump = DatabaseUtils.dumpCursorToString(new AppSheetDatabaseOpenHelper(activity).getReadableDatabase()
                .rawQuery("SELECT Url, FileName FROM CachedFilesForTemplate", null));
        return dump.substring(dump.indexOf('\n'));
    }

    private WebResourceResponse intercept(String url) {
        // A dynamic proxy returns the parsed Uri for every method of WebResourceRequest, so only
        // getUrl gives a meaningful value.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    private Intent openPdf(String url) throws Exception {
        page("externalLink", url);
        // Starts PdfViewerActivity with the recorded intent and polls for about 10 s until it
        // finishes. It returns what the viewer then started, which is null after a failed
        // download.
        PdfViewerActivity pdf = Robolectric.buildActivity(PdfViewerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 500 && !pdf.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        return shadowOf(pdf).getNextStartedActivity();
    }
}
