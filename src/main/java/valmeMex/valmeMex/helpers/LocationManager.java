/*
 * Keeps one fused-location client for the app and streams position fixes to a single listener. A
 * register call first drops any previous listener and its updates, stores the new one, then asks
 * the settings client whether the device settings meet the request. Updates start only if that
 * check succeeds and fine-location permission is granted. Each fix reaches the shared callback,
 * which logs it and forwards the last location to whichever listener is current. A failed settings
 * check or a missing permission is reported through onLocationFailure with a LocationError
 * category.
 */
package valmeMex.valmeMex.helpers;

import android.content.pm.PackageManager;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.data.LocationModel;

public class LocationManager {

    private static final long SECOND_IN_MILLIS = 1000;
    private static final long HIGH_ACCURACY_INTERVAL = 5 * SECOND_IN_MILLIS;
    /**
     * 5 * 1000 / 10 gives 500 ms, the fastest rate at which this request accepts fixes, set
     * against its 5000 ms normal interval.
     */
    private static final long HIGH_ACCURACY_FASTEST_INTERVAL = HIGH_ACCURACY_INTERVAL / 10;

    /**
     * NO_PERMISSION is used when fine location is not granted, LOCATION_SETTINGS when the settings
     * check fails with a resolvable exception, and OTHER for any other settings-check failure.
     */
    public enum LocationError {
        NO_PERMISSION,
        LOCATION_SETTINGS,
        OTHER
    }

    public interface OnLocationUpdateListener {
        void onLocationUpdate(Location location);

        void onLocationFailure(LocationError locationError, Exception e);
    }

    private static final Object singletonLocker = new Object();
    private static LocationManager INSTANCE;

    private FusedLocationProviderClient mLocationClient;
    /**
     * Receives both fixes and failures; it is null after stopLocationUpdates, and results arriving
     * then are logged but dropped.
     */
    private OnLocationUpdateListener mListener;

    /**
     * The same callback instance is used for every request, so removeLocationUpdates with it stops
     * whichever request is active.
     */
    private LocationCallback mLocationCallbacks = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            // A result may batch several fixes; only the most recent one is logged and forwarded.
            Location location = locationResult.getLastLocation();
            LocationModel locationModel = new LocationModel(location);

            Logger.logDebug("LocationManager: got result! " + locationModel.toJSON());

            if (mListener != null) {
                mListener.onLocationUpdate(location);
            }
        }
    };

    private LocationManager() {
        // Built from the application context, so the client is not tied to any single activity.
        mLocationClient = LocationServices.getFusedLocationProviderClient(AppSheetApplication.getContext());
    }

    public static LocationManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                // Checked again inside the lock so that concurrent first calls build only one
                // instance.
                if (INSTANCE == null) {
                    INSTANCE = new LocationManager();
                }
            }
        }

        return INSTANCE;
    }

    public void registerForLocation(OnLocationUpdateListener listener, LocationConfigurationParams params) {
        // Interval, fastest interval and priority come straight from params, with no defaults or
        // validation applied here.
        registerLocationRequest(listener, getLocationRequest(params.interval, params.fastestInterval, params.priorityMode));
    }

    public void registerForHighAccuracyLocation(OnLocationUpdateListener listener) {
        registerLocationRequest(listener, getHighAccuracyLocationRequest());
    }

    private void registerLocationRequest(OnLocationUpdateListener listener, LocationRequest locationRequest) {
        // Only one listener is served at a time: a new registration removes the old callback's
        // updates before taking over.
        if (mListener != null) {
            stopLocationUpdates();
        }

        mListener = listener;

        //first, check the location settings:
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(AppSheetApplication.getContext());
        // The check runs asynchronously, and one of the success or failure listeners below reports
        // the outcome later, reading mListener at that moment.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        //if everything is ok:
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied. The client can initialize
                // location requests here.

                if (ActivityCompat.checkSelfPermission(AppSheetApplication.getContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Reached only when fine-location permission is granted; fixes then arrive
                    // through mLocationCallbacks until stopLocationUpdates is called.
                    mLocationClient.requestLocationUpdates(locationRequest, mLocationCallbacks, null);
                    Logger.logDebug("LocationManager: location updates requested");
                } else {

                    Logger.logDebug("LocationManager: No permission for you!!");

                    if (mListener != null) {
                        mListener.onLocationFailure(LocationError.NO_PERMISSION, new Exception("missing permission"));
                    }
                }
            }
        });

        //in case something isn't ok:
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.logDebug("LocationManager: task failed: " + e.getMessage());
                if (mListener != null) {
                    // A ResolvableApiException means the user can change the settings; it is
                    // passed on as LOCATION_SETTINGS so the caller can resolve it, since this
                    // class does not.
                    if (e instanceof ResolvableApiException) {
                        //the settings aren't satisfied
                        mListener.onLocationFailure(LocationError.LOCATION_SETTINGS, e);
                    } else {
                        mListener.onLocationFailure(LocationError.OTHER, e);
                    }
                }
            }
        });
    }

    public void stopLocationUpdates() {
        // Removes the shared callback's updates and clears the listener, so later fixes and
        // failures reach no one.
        mLocationClient.removeLocationUpdates(mLocationCallbacks);
        mListener = null;
        Logger.logDebug("location updates stopped");
    }

    private LocationRequest getHighAccuracyLocationRequest() {
        // High accuracy means a 5000 ms interval, a 500 ms fastest interval and
        // PRIORITY_HIGH_ACCURACY.
        return getLocationRequest(HIGH_ACCURACY_INTERVAL, HIGH_ACCURACY_FASTEST_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private LocationRequest getLocationRequest(long interval, long fastestInterval, int priority) {
        return (new LocationRequest())
                .setInterval(interval)
                .setFastestInterval(fastestInterval)
                .setPriority(priority);
    }
}
