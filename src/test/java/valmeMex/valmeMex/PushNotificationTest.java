/*
 * Tests push handling by calling a Robolectric-built PushMessagingService directly with new tokens
 * and RemoteMessages. Each test then checks one or more of four outputs: the scripts the page
 * receives, the notifications held by the shadow notification manager, the app's log file, and
 * what the dumpapp notification plugin lists. Helpers build messages, read the notification
 * shadow, wait for the logger's queued work and wait for the threads that subscribeToApps starts.
 * Tests that check the page call launch before anything reaches it. The topic lines matched in the
 * log are the "failed to ..." ones.
 */
package valmeMex.valmeMex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.JsCallbackBuilder;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.notifications.PushMessagingService;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firebase's part is played here: the service is started as the system does and given tokens and messages. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends AppTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own freshly
     * created service.
     */
    private final PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();

    /**
     * keysAndValues is read as key, value pairs, so an odd count throws on the last key. For
     * ("name", "OPEN_APP", "appGuid", "x") the bundle gets two entries. With withNotification set,
     * the gcm.n keys give the message a notification part whose title is "Title OPEN_APP", or
     * "Title null" when no name is given.
     */
    private static RemoteMessage message(boolean withNotification, String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Title " + bundle.getString("name"));
            bundle.putString("gcm.n.body", "Body");
        }
        return new RemoteMessage(bundle);
    }

    /**
     * Wraps the test application's notification manager in Robolectric's shadow so that posted
     * notifications can be read back.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The log file once the work queued so far (log lines post their write, writes their flush) is done. */
    private static String log() throws Exception {
        // There is one wait for each stage of the chain, so fewer rounds could read the file
        // before the last line is flushed.
        for (int i = 0; i < 3; i++) {
            awaitBackgroundThread();
        }
        return Logger.getLogFromBeginningUNSAFE();
    }

    /** The page's subscribeToApps, waiting for the thread that it starts. */
    private void subscribe(String galleryOrApp, String appGuidsJson) throws InterruptedException {
        // Snapshot of live threads taken before the call. Any new thread with Java's default
        // "Thread-" name prefix is taken as one started by subscribeToApps. Each such thread is
        // joined for at most ten seconds, so a hung thread fails the later assertions instead of
        // blocking the run.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        page("subscribeToApps", galleryOrApp, appGuidsJson);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }

    @Test
    public void newTokenIsStoredReachesThePageAndRunsTheWaitingSubscriptions() throws Exception {
        launch();
        // The template's {0}, {1} and {2} are filled with the token, "true" and the white-label
        // app id, as the expected script shows.
        page("setOnTokenRefreshListener", "onToken('{0}','{1}','{2}')");
        // Before any token arrives no topic line is logged, which shows that subscriptions wait
        // for a token.
        assertFalse(log().contains("firebase topic"));

        service.onNewToken("token-1");
        idle();
        assertEquals("onToken('token-1','true','" + WHITE_LABEL_APP_ID + "')", lastScript());
        String log = log();
        // Once the token arrives, the waiting subscriptions run for the "all" topic and for the
        // white-label app's "_UI" topic.
        assertTrue(log.contains("failed to subscribe to firebase topic: all\n"));
        assertTrue(log.contains("failed to subscribe to firebase topic: 00000000-0000-0000-0000-000000000000_UI\n"));

        // Dropping the singleton makes getInstance build a new one, so the token has to come back
        // from storage, not from memory.
        TestAppSheetApplication.reset(FirebaseTokenContainer.class, "instance");
        assertEquals("token-1", FirebaseTokenContainer.getInstance(RuntimeEnvironment.getApplication()).getToken());
    }

    @Test
    public void syncRequiredMessageReachesThePageAndShowsNothing() {
        launch();
        page("setOnSyncRequiredListener", "onSync('{0}')");
        // The message carries a notification part, yet a sync message only fills {0} of the page
        // listener with its appGuid and posts no notification.
        service.onMessageReceived(message(true, "name", "APP_SYNC_REQUIRED", "appGuid", "app-7"));
        idle();
        assertEquals("onSync('app-7')", lastScript());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void callbackWithoutPlaceholdersIsCompleteAsItIs() {
        // With no placeholders in the template, toString returns it unchanged.
        assertEquals("refresh()", new JsCallbackBuilder("refresh()").toString());
    }

    @Test
    public void messageIsShownOnTheDefaultChannelAndItsTapOpensTheDeepLink() {
        // The deep link is posted first, so it is notification 0. "channel" is the expected
        // default channel id.
        service.onMessageReceived(message(true, "name", "DEEP_LINK", "appGuid", WHITE_LABEL_APP_ID, "hashState", "#view=1"));
        service.onMessageReceived(message(true, "name", "OPEN_APP", "appGuid", WHITE_LABEL_APP_ID));
        assertEquals(2, notifications().size());
        Notification shown = notifications().getNotification(0);
        assertEquals("channel", shown.getChannelId());
        assertEquals("Title DEEP_LINK", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT));

        // The PendingIntent's saved intent must target this package, be immutable and resolve to
        // MainActivity.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), tap.getPackage());
        assertTrue(shown.contentIntent.isImmutable());
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        launch(tap);
        // Opening from the tap puts the message's appGuid in from= and appends hashState "#view=1"
        // as the URL fragment.
        assertTrue(loadedUrl(), loadedUrl().endsWith("&from=" + WHITE_LABEL_APP_ID + "&closeAfterSync=false&a=1t&osv=" + android.os.Build.VERSION.RELEASE
                + "&wlg=appsheet-" + WHITE_LABEL_APP_ID + "&whitelabel=true#view=1"));
    }

    @Test
    public void messageWithoutNotificationIsLoggedAndOneWithoutNameStillOpensTheApp() throws Exception {
        // With no notification part nothing is shown and the failure is logged.
        service.onMessageReceived(message(false, "name", "OPEN_APP", "appGuid", WHITE_LABEL_APP_ID));
        assertEquals(0, notifications().size());
        assertTrue(log().contains("failed to process remote notification"));

        // A message with no name key still posts a notification, and its tap opens the app with
        // from= set to its guid.
        service.onMessageReceived(message(true, "appGuid", WHITE_LABEL_APP_ID));
        launch(shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertTrue(loadedUrl().contains("&from=" + WHITE_LABEL_APP_ID + "&"));
    }

    @Test
    public void subscribeToAppsAndSetCurrentAppGuidStoreAppsAndSubscribeOnlyWhatChanged() throws Exception {
        // The app host property points the app at this server, so a request made during
        // subscription gets the one queued 404.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404));
        System.setProperty(MainActivity.APP_HOST_PROPERTY, "http://" + server.getHostName() + ":" + server.getPort());
        try {
            launch();
            service.onNewToken("token-1");
            page("setCurrentAppGuid", "c");
            // Trace of the three calls. The first stores [a, b, a, c] for g and subscribes a and b
            // only: the duplicate a is skipped, and c is already subscribed through
            // setCurrentAppGuid. The second stores [b, d], subscribes d and unsubscribes a,
            // leaving b as it is. "not json" changes nothing.
            subscribe("g", "[\"a\",\"b\",\"a\",\"c\"]");
            subscribe("g", "[\"b\",\"d\"]");
            subscribe("g", "not json");
            assertEquals("c: [c]\ng: [b, d]\n", dumpapp("notification", "list-subscriptions"));

            List<String> done = new ArrayList<>();
            // Captures the verb and a topic of exactly one word character plus "_UI". For "failed
            // to subscribe ... firebase topic: a_UI" it records "subscribe a_UI". The "all" topic
            // and the white-label guid topic do not match.
            Matcher topic = Pattern.compile("failed to (\\w+) \\w+ firebase topic: (\\w_UI)\n").matcher(log());
            while (topic.find()) {
                done.add(topic.group(1) + " " + topic.group(2));
            }
            assertEquals("[subscribe c_UI, subscribe a_UI, subscribe b_UI, subscribe d_UI, unsubscribe a_UI]", done.toString());
        } finally {
            // The property and server are torn down even on failure, so later tests use the
            // default host.
            System.clearProperty(MainActivity.APP_HOST_PROPERTY);
            server.shutdown();
        }
    }

    @Test
    public void dumpappListsStoredSubscriptionsAndPrintsUsage() throws Exception {
        launch();
        // An empty store prints "no subscriptions".
        assertEquals("no subscriptions\n", dumpapp("notification", "list-subscriptions"));
        subscribe("g", "[\"a\",\"b\"]");
        assertEquals("g: [a, b]\n", dumpapp("notification", "list-subscriptions"));
        // With no subcommand, both usage lines are printed.
        assertEquals("Usage: dumpapp notification <command> [command-options]\nUsage: dumpapp notification list-subscriptions\n", dumpapp("notification"));
    }
}
