/*
 * Sets up process-wide services as the process starts: it opens the log file and marks the start
 * in it, then puts a crash handler in front of the existing default handler and starts crash
 * reporting. It then connects the offline cache and the notification subscription store to their
 * dumpapp plugins and starts Stetho with this class as the plugin provider. Stetho later calls
 * get() to obtain the four plugins. The static context saved in onCreate is what helpers such as
 * Toaster reach through getContext().
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.content.Context;

import com.facebook.stetho.DumperPluginsProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.FileNotFoundException;
import java.util.Arrays;

import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.NotificationDumpAppPlugin;
import valmeMex.valmeMex.debug.OfflineCacheDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.TopLevelExceptionHandler;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.OfflineCache;

/**
 * Starts the log, the crash handler and Stetho's dumpapp with the app's commands.
 */
public class AppSheetApplication extends Application implements DumperPluginsProvider {
    /**
     * Set in onCreate to the application context and null until then, so static callers must run
     * after the application was created.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        try {
            Logger.init(this);
        } catch (FileNotFoundException e) {
            // A log that cannot be opened does not stop startup; the failure is only passed to the
            // debug logger.
            Logger.logDebugException("failed to start the log", e);
        }
        Logger.logStartupDelimiter();
        // The previous default handler is handed to the new one, and it is installed only after
        // the log was started and its startup delimiter written.
        Thread.setDefaultUncaughtExceptionHandler(new TopLevelExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
        CrashlyticsHelper.startIfNotDebugAndNotWhitelabel(this);

        // Both listeners are set before Stetho is initialized, so the plugins already have them
        // when dumpapp becomes available.
        OfflineCacheDumpAppPlugin.setListener(OfflineCache.getInstance(this));
        NotificationDumpAppPlugin.getInstance().setListener(new NotificationSubscriptionPersistenceLayer(this));
        Stetho.initialize(Stetho.newInitializerBuilder(this).enableDumpapp(this).build());
    }

    @Override
    public Iterable<DumperPlugin> get() {
        return Arrays.asList(
                JavascriptInterfaceDumpAppPlugin.getInstance(),
                PageDumpAppPlugin.getInstance(),
                OfflineCacheDumpAppPlugin.getInstance(),
                NotificationDumpAppPlugin.getInstance());
    }

    public static Context getContext() {
        return context;
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
