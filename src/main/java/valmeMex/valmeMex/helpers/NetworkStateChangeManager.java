/*
 * start() registers a connectivity broadcast receiver on the application context. Each broadcast
 * reads the active network, and the listener is called only when the online state differs from the
 * last one seen. The first broadcast always reports, since no state is known before it. A change
 * that arrives while no listener is set still updates the stored state and is not replayed later.
 */
package valmeMex.valmeMex.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener when the device goes online or offline.
 */
public class NetworkStateChangeManager {
    private final Context context;
    private NetworkStateChangeListener listener;
    /**
     * Null until the first broadcast; a Boolean rather than a boolean so that "unknown" is
     * distinct from offline.
     */
    private Boolean online;

    public interface NetworkStateChangeListener {
        void onChange(boolean online);
    }

    public NetworkStateChangeManager(Context context) {
        this.context = context;
    }

    public void start() {
        // Registered on the application context so it is not tied to an activity; each call to
        // start registers one more receiver.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setListener(NetworkStateChangeListener listener) {
        this.listener = listener;
    }

    private void onConnectivityChanged() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean nowOnline = networkInfo != null && networkInfo.isConnected();
        if (online != null && online == nowOnline) {
            return;
        }
        online = nowOnline;
        Logger.logDebug("network connectivity changed, online: " + nowOnline);
        if (listener != null) {
            listener.onChange(nowOnline);
        }
    }
}
