/*
 * Opens an authorization URI in an installed browser chosen by AppAuth's BrowserSelector, and
 * starts MissingBrowserActivity instead when no browser is found or launching fails.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserSelector;

import valmeMex.valmeMex.activities.MissingBrowserActivity;

public class GoogleNativeLoginHelper
{
    public static void initiateExternalBrowserLogin(Context context, Uri authUri)
    {
        try
        {
            // The matcher accepts every browser, so the choice rests entirely on BrowserSelector;
            // null means no browser was found.
            BrowserDescriptor browser = BrowserSelector.select(context, new BrowserMatcher()
            {
                @Override
                public boolean matches(@NonNull BrowserDescriptor descriptor)
                {
                    return true;
                }
            });

            if (browser == null)
            {
                handleNoSuitableBrowser(context);
                return;
            }

            Intent startBrowser = new Intent(Intent.ACTION_VIEW);
            // Setting the package sends the intent straight to the chosen browser without showing
            // a chooser.
            startBrowser.setPackage(browser.packageName);
            startBrowser.setData(authUri);
            Logger.logDebug("logging in to google using external webview");
            startBrowser.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);

            context.startActivity(startBrowser);
        }
        catch (Exception e)
        {
            // Any failure here, including startActivity finding no handler, leads to the same
            // missing-browser screen.
            handleNoSuitableBrowser(context);
        }
    }

    private static void handleNoSuitableBrowser(Context context)
    {
        context.startActivity(new Intent(context, MissingBrowserActivity.class));
    }
}
