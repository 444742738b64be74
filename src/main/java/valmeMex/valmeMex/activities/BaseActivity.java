/*
 * Routes activity results and permission answers to handlers kept in two SparseArrays keyed by
 * request code. onCreate calls initializeActivityResultHandlers right after super.onCreate, so
 * handlers registered there are in place before any result arrives. A permission callback is
 * stored only while a system request is pending and is removed once the answer comes. Dialogs are
 * built through getAlertDialogBuilder, which subclasses may override to change their look.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;

/**
 * Dispatches activity results and permission answers by request code to the handlers that asked
 * for them, and shows the app's dialogs.
 */
public abstract class BaseActivity extends Activity {
    /**
     * A second handler added under the same request code replaces the first. Entries stay for the
     * activity's lifetime.
     */
    private final SparseArray<ActivityResultHandler> activityResultHandlers = new SparseArray<>();
    /**
     * Holds a callback only between requestPermissions and the matching answer.
     */
    private final SparseArray<PermissionResultCallback> permissionResultCallbacks = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeActivityResultHandlers();
    }

    /**
     * Empty by default; subclasses override it and call addOnActivityResultHandler.
     */
    protected void initializeActivityResultHandlers() {
    }

    protected void addOnActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        activityResultHandlers.put(requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The handler is not removed after use, so the same request code keeps working for later
        // results.
        ActivityResultHandler handler = activityResultHandlers.get(requestCode);
        if (handler != null) {
            handler.onActivityResult(resultCode, data);
        } else {
            Logger.logDebug("no handler for activity result of request " + requestCode);
        }
    }

    /**
     * Answers at once with Success when every permission is already granted; otherwise asks the
     * user and answers once the user did.
     */
    protected void explicitlyRequestPermission(List<String> permissions, int requestCode, PermissionResultCallback callback) {
        // Only permissions not yet granted are requested: with camera granted and location denied,
        // the system dialog asks for location alone.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // A new int array holds only zeros, and zero is PERMISSION_GRANTED, so the callback
            // sees one granted entry per requested permission.
            int[] grantResults = new int[permissions.size()];
            callback.onPermissionResult(grantResults, Status.Success);
            return;
        }
        // A second request under the same code made before the first is answered replaces the
        // earlier callback.
        permissionResultCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionResultCallback callback = permissionResultCallbacks.get(requestCode);
        // Answers for codes not requested through explicitlyRequestPermission are ignored.
        if (callback == null) {
            return;
        }
        // The callback is removed before it is called, so the callback can start a new request
        // under the same code without its entry being deleted afterwards.
        permissionResultCallbacks.remove(requestCode);
        // Android returns empty results when a request is cancelled, and that counts as Failure.
        // Otherwise Success requires every entry to be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.onPermissionResult(grantResults, granted ? Status.Success : Status.Failure);
    }

    protected void displayErrorDialog(String title, String message, String button) {
        displayErrorDialog(title, message, button, null);
    }

    protected void displayErrorDialog(final String title, final String message, final String button, final DialogInterface.OnClickListener listener) {
        // The dialog is posted to the UI thread so callers on background threads can show errors.
        // A null listener still lets the button dismiss the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAlertDialogBuilder(BaseActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button, listener)
                        .show();
            }
        });
    }

    protected AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    protected void setStatusBarColor(int color) {
        // setStatusBarColor exists only from API 21; older devices keep their default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }
}
