/*
 * Pins a home-screen shortcut that reopens a given app id through a custom-scheme URI. The public
 * entry posts work to a shared background thread, which fetches the app's label and icon URL from
 * a web service, downloads and decodes the icon, scales it to 192x192 and installs the shortcut.
 * On Android 8.0 and later this goes through ShortcutManager's pin request; earlier versions use
 * the launcher install-shortcut broadcast. Optional success and failure Runnables run on that
 * background thread.
 */
package valmeMex.valmeMex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.RunnableEx;
import valmeMex.valmeMex.util.Util;

public final class HomescreenShortcutManager
{
    /**
     * dimension of icon bitmaps
     */
    private static final int DEFAULT_ICON_SIZE = 192;

    private HomescreenShortcutManager()
    {
    }

    /**
     * Returns at once; the fetching and pinning happen later on the background thread.
     */
    public static void createHomescreenShortcutWithToast(@NotNull final Context context, @NotNull final String appId)
    {
        createHomescreenShortcut(context, appId, new Runnable()
        {
            @Override
            public void run()
            {
                // The success toast appears only below Android 8.0.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    Toaster.displayToast("Successfully created shortcut");
                }
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                Toaster.displayToast("Failed to create shortcut.\nMake sure device has internet connectivity.");
            }
        });
    }

    private static void createHomescreenShortcut(@NotNull final Context context, @NotNull final String appId, @Nullable final Runnable onSuccess, @Nullable final Runnable onFailure)
    {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx()
        {
            @Override
            public void run() throws Exception
            {
                // Calls the fetching method spelled createHomeScreenShortcut, which ends by
                // calling the four-argument installing overload.
                createHomeScreenShortcut(appId, context, onSuccess, onFailure);
            }
        });
    }

    private static void createHomescreenShortcut(Context context, String appName, String appId, Bitmap shortcutIcon)
    {
        // Android 8.0 (API 26) is the split between the pin request and the legacy broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createHomescreenShortcutOreoVersion(context, appName, appId, shortcutIcon);
        }
        else
        {
            createHomescreenShortcutPreOreo(context, appName, appId, shortcutIcon);
        }
    }

    private static void createHomescreenShortcutPreOreo(Context context, String appName, String appId, Bitmap shortcutIcon)
    {
        Intent shortcutIntent = new Intent();
        // The inner intent carries only the start-app URI as data and no action.
        shortcutIntent.setData(createAppSheetUriToStartApp(appId));

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcutIcon);

        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // sendBroadcast gives no result, so reaching the end here only means the broadcast was
        // sent, and onSuccess still runs.
        context.sendBroadcast(intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createHomescreenShortcutOreoVersion(Context context, String shortcutLabel, String appId, Bitmap shortcutIcon)
    {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        Intent intent = new Intent(Intent.ACTION_VIEW, createAppSheetUriToStartApp(appId));

        ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, appId)
                .setShortLabel(shortcutLabel)
                .setLongLabel(shortcutLabel)
                .setIcon(Icon.createWithBitmap(shortcutIcon))
                .setIntent(intent)
                .build();

        Intent okIntent = new Intent();
        // The system sends this IntentSender when the pin succeeds; the intent is empty, so
        // nothing here receives it.
        PendingIntent okPendingIntent = PendingIntent.getBroadcast(context, 0, okIntent, 0);

        if (shortcutManager.isRequestPinShortcutSupported())
        {
            shortcutManager.requestPinShortcut(pinShortcutInfo, okPendingIntent.getIntentSender());
        }
        else
        {
            Toaster.displayToast("Your launcher does not support pinned shortcuts");
            // The exception propagates out of createHomeScreenShortcut into the posted background
            // work, so onSuccess does not run.
            throw new RuntimeException("cannot pin shortcuts");
        }
    }

    /**
     * Example: appId "abc" gives "...://?appId=abc&createShortcut=false"; the id is appended as
     * given, without URL encoding. Also used by the dynamic shortcuts.
     */
    static Uri createAppSheetUriToStartApp(String appId)
    {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("appsheet://");
        urlBuilder.append("?appId=");
        urlBuilder.append(appId);
        urlBuilder.append("&createShortcut=false");

        return Uri.parse(urlBuilder.toString());
    }

    private static void createHomeScreenShortcut(@NotNull String appId, @NotNull Context context, @Nullable Runnable onSuccess, @Nullable Runnable onFailure) throws Exception
    {
        AppSheetShortcutInfo shortcutInfo = null;
        Bitmap bitmap;
        try
        {
            shortcutInfo = Services.APPSHEET.getShortcutInfo(appId).execute().body();
            // A null body counts as a failure, so onFailure runs and the exception is rethrown.
            if (shortcutInfo == null)
            {
                throw new Exception("no shortcut info for app: " + appId);
            }

            Response iconResponse = FileDownloader.downloadFileSync(shortcutInfo.IconUrl, null);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            bitmap = BitmapFactory.decodeStream(iconResponse.body().byteStream(), new Rect(0, 0, 0, 0), options);
            iconResponse.close();
            // decodeStream returns null when the downloaded bytes are not a decodable image.
            if (bitmap == null)
            {
                throw new Exception("no icon for app: " + appId);
            }
        }
        catch (Exception e)
        {
            // onFailure runs when fetching the shortcut info or its icon fails, an error response
            // included; a later pin error throws without calling it.
            Util.run(onFailure);
            throw e;
        }

        // The icon is scaled to DEFAULT_ICON_SIZE on both sides, whatever its original size.
        Bitmap scaledBitmap = BitmapUtil.resizeBitmap(bitmap, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
        createHomescreenShortcut(context, shortcutInfo.HomescreenAppName, appId, scaledBitmap);
        Logger.logDebug("successfully installed homescreen shortcut for app: " + shortcutInfo.HomescreenAppName);
        Util.run(onSuccess);
    }
}
