/*
 * Hands sync requests for an app, named by its guid, from the callers of notifySyncRequired to at
 * most one registered listener. It is a lazily created process-wide singleton. Each request is
 * logged, and when no listener is set it is only logged and then dropped; setting a listener
 * replaces the previous one.
 */
package valmeMex.valmeMex.storage;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Passes the push messages that ask an app to sync on to the page's listener.
 */
public class SyncRequiredManager {
    private static final Object singletonLocker = new Object();
    private static SyncRequiredManager INSTANCE;

    private OnSyncRequiredListener listener;

    public interface OnSyncRequiredListener {
        void onSyncRequired(String appGuid);
    }

    private SyncRequiredManager() {
    }

    public static SyncRequiredManager getInstance() {
        synchronized (singletonLocker) {
            if (INSTANCE == null) {
                INSTANCE = new SyncRequiredManager();
            }
        }
        return INSTANCE;
    }

    public void setOnSyncRequiredListener(OnSyncRequiredListener listener) {
        this.listener = listener;
    }

    public void notifySyncRequired(String appGuid) {
        Logger.logDebug("sync required for app: " + appGuid);
        // The field is read once, so a listener cleared after the null check is still the one
        // called and is never called as null.
        OnSyncRequiredListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onSyncRequired(appGuid);
        }
    }
}
