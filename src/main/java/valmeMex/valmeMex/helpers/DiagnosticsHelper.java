/*
 * Builds a plain-text diagnostic report and sends it by email with the app's log file attached.
 * Each get...String method returns one labeled line, and getAllDiagnosticInfoAsString joins the
 * four lines in a fixed order with newlines. sendEmailWithLogsAndDiagnosticInfo puts that text
 * into an ACTION_SEND intent, exposes the log file through PrivateFileContentProvider to get a
 * shareable Uri, and opens a chooser so the user picks a mail app.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

import org.jetbrains.annotations.NotNull;

import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

public class DiagnosticsHelper
{
    private DiagnosticsHelper()
    {

    }

    @NotNull
    public static String getDeviceModelString()
    {
        return "Device name: " + DeviceName.getDeviceName();
    }

    @NotNull
    public static String getAndroidVersionString()
    {
        return "Android version: " + Build.VERSION.RELEASE;
    }

    @NotNull
    public static String getAppVersionString()
    {
        // The version code and name are fixed text here rather than read from the package, so they
        // must be edited by hand when the build version changes.
        return "Appsheet version code: 2 version name: 12.6";
    }

    @NotNull
    public static String getDeviceNotificationTokenString(Context context)
    {
        String token = FirebaseTokenContainer.getInstance(context).getToken();

        return "Device notification token: " + (token != null ? token : "<none>");
    }

    @NotNull
    public static String getAllDiagnosticInfoAsString(Context context)
    {
        return getDeviceModelString()
                + "\n" + getAndroidVersionString()
                + "\n" + getAppVersionString()
                + "\n" + getDeviceNotificationTokenString(context);
    }

    public static void sendEmailWithLogsAndDiagnosticInfo(Context context)
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AppSheet Diagnostic Information");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getAllDiagnosticInfoAsString(context));

        // The log file sits in private storage, so it is passed through the content provider to
        // get a Uri the mail app can read.
        Uri pathUri = PrivateFileContentProvider.allowFile(Logger.getPathToLogFile(context));
        emailIntent.putExtra(Intent.EXTRA_STREAM, pathUri);

        // The chooser makes the user pick a mail app each time instead of using a default handler.
        context.startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
    }
}
