/*
 * Keeps a short most-recent list of launcher dynamic shortcuts, one per opened app id.
 * createDynamicShortcut reads the current dynamic shortcuts ordered by rank, returns early if the
 * app is already present, drops the oldest when the cap is reached and appends the new id. A
 * background task then rebuilds every shortcut in that list, fetching each app's label and icon
 * over the network, and replaces the whole dynamic set in one call, with list position becoming
 * rank.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.services.Services;

public class DynanmicShortcutsManager
{
    private static final String APP_GALLERY_ID = "c37bc8a4-6b53-4e71-812c-2348072cbf2e";

    public static void createDynamicShortcut(@NonNull final Context context, String appId)
    {
        // Dynamic shortcuts need API 25 (N_MR1); on older devices the call is a no-op.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1)
        {
            return;
        }

        // This one fixed app id never gets a dynamic shortcut.
        if (appId.equals(APP_GALLERY_ID))
        {
            return;
        }

        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null)
        {
            Logger.logDebug("shortcutManager null error");
            return;
        }

        final ArrayList<String> shortcutsIds = new ArrayList<>();

        // If the app already has a shortcut the method returns and the existing list stays as it
        // is; otherwise the current ids are collected in the order of their ranks, oldest first.
        List<ShortcutInfo> existingShortcuts = new ArrayList<>(shortcutManager.getDynamicShortcuts());
        // Sorting by rank puts the oldest entry at index 0, because ranks are assigned from list
        // position when the set is rebuilt.
        Collections.sort(existingShortcuts, (first, second) -> Integer.compare(first.getRank(), second.getRank()));
        for (ShortcutInfo shortcut : existingShortcuts)
        {
            if (shortcut.getId().equals(appId))
            {
                return;
            }
            shortcutsIds.add(shortcut.getId());
        }

        // Keeps at most MAX_DYNAMIC_SHORTCUTS entries: with ranks a=0, b=1, c=2 and new id d, a is
        // dropped and the list becomes b, c, d, which are rebuilt as ranks 0, 1, 2.
        if (shortcutsIds.size() >= MAX_DYNAMIC_SHORTCUTS)
        {
            shortcutsIds.remove(0);
        }

        shortcutsIds.add(appId);

        // Building the infos makes blocking network calls, so it runs on a background executor
        // rather than the caller's thread.
        AsyncTask.execute(new Runnable()
        {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N_MR1)
            public void run()
            {
                try
                {
                    // setDynamicShortcuts replaces the whole dynamic set, so existing ids are
                    // fetched again too; if any single fetch throws, nothing is replaced and the
                    // previous shortcuts stay.
                    boolean result = shortcutManager.setDynamicShortcuts(createDynamicShortcutInfos(context, shortcutsIds));
                    Logger.logDebug("created shortcut, success: " + result);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private static List<ShortcutInfo> createDynamicShortcutInfos(@NonNull Context context, List<String> shortCutsIds) throws Exception
    {
        List<ShortcutInfo> shortcuts = new ArrayList<>();

        for (String shortcutId : shortCutsIds)
        {
            // The current list size is used as the rank, so ranks run 0, 1, 2 in list order.
            shortcuts.add(createDynamicShortcutInfo(context, shortcutId, shortcuts.size()));
        }

        return shortcuts;
    }

    /***
     * This one executes the http request, it's not async
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private static ShortcutInfo createDynamicShortcutInfo(@NonNull Context context, String appId, int rank) throws Exception
    {
        // Both the info request and the icon download run synchronously on the calling thread.
        AppSheetShortcutInfo shortcutInfo = Services.APPSHEET.getShortcutInfo(appId).execute().body();
        Response iconResponse = FileDownloader.downloadFileSync(shortcutInfo.IconUrl, null);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Disabling density scaling keeps the decoded icon at the downloaded pixel size.
        options.inScaled = false;

        Bitmap bitmap = BitmapFactory.decodeStream(iconResponse.body().byteStream(), new Rect(0, 0, 0, 0), options);
        // Closing the response after decoding releases its connection.
        iconResponse.close();

        return new ShortcutInfo.Builder(context, appId)
                .setShortLabel(shortcutInfo.HomescreenAppName)
                .setLongLabel(shortcutInfo.HomescreenAppName)
                .setIcon(Icon.createWithBitmap(bitmap))
                .setIntent(new Intent(Intent.ACTION_VIEW, HomescreenShortcutManager.createAppSheetUriToStartApp(appId)))
                .setRank(rank)
                .build();
    }

    private static final int MAX_DYNAMIC_SHORTCUTS = 3;
}
