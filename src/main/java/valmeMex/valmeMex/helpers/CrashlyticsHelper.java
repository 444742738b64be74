/*
 * Crash-reporting entry points for logging exceptions, tagging the app name and guid, and starting
 * reporting; every method body is empty, so each call does nothing.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;

public class CrashlyticsHelper
{
    private static final String CRASHLYTICS_APP_NAME_KEY = "App name";

    private static final String CRASHLYTICS_APP_GUID_KEY = "App guid";

    public static void logException(Throwable e)
    {
    }

    public static void setAppName(String appName)
    {
    }

    public static void setAppGuid(String appGuid)
    {
    }

    public static void startIfNotDebugAndNotWhitelabel(Context context)
    {
    }
}
