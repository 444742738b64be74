/*
 * Posts to the main looper because a toast must be shown from the UI thread. It uses the
 * application context, so AppSheetApplication.onCreate must have run before the first call.
 */
package valmeMex.valmeMex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Shows a toast from any thread.
 */
public final class Toaster {
    private Toaster() {
    }

    public static void displayToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppSheetApplication.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
