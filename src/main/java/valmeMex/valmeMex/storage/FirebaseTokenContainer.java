/*
 * Holds the process-wide Firebase messaging token and persists it in private shared preferences,
 * so a token from an earlier run is loaded at construction. Callers either queue a one-shot
 * OnReceiveTokenListener through waitForToken, which runs once a token exists, or set a single
 * OnTokenRefreshListener that hears every change. updateToken stores the value, informs the
 * refresh listener, then flushes the queued waiters. All of this happens under one lock, on the
 * calling thread.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FirebaseTokenContainer {
    private static String NOTIFICATION_PREFERENCES = "notifications_preferences";
    private static String TOKEN_KEY = "token";

    private static FirebaseTokenContainer instance;

    private final Object lock;
    private OnTokenRefreshListener listener;
    private List<OnReceiveTokenListener> tokenListeners;
    private String token;

    private FirebaseTokenContainer(Context context) {
        lock = new Object();

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
        this.token = sharedPreferences.getString(TOKEN_KEY, null);

        tokenListeners = new ArrayList<>();
    }

    /**
     * The context is read only on the first call, to load the stored token; later calls ignore it.
     */
    public synchronized static FirebaseTokenContainer getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseTokenContainer(context);
        }
        return instance;
    }

    public void updateToken(@NotNull Context context, @NotNull String newToken) {
        synchronized (lock) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);

            // overwrite existing token
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(TOKEN_KEY, newToken);
            // apply writes to disk asynchronously, but listeners and getToken see the in-memory
            // field set next right away.
            editor.apply();

            this.token = newToken;
            if (listener != null) {
                listener.onTokenChange(token);
            }
            tryInvokeTokenListeners();
        }
    }

    public void setOnTokenRefreshListener(@NotNull OnTokenRefreshListener listener) {
        synchronized (lock) {
            this.listener = listener;
            // Replaces any earlier listener and, if a token is already known, reports it at once.
            if (this.token != null) listener.onTokenChange(this.token);
        }
    }

    @FunctionalInterface
    public interface OnTokenRefreshListener {
        void onTokenChange(@NotNull String newToken);
    }

    /**
     * Registers a listener that is invoked once the token is available,
     * or right away if the token is already set.
     */
    public void waitForToken(OnReceiveTokenListener listener) {
        synchronized (lock) {
            this.tokenListeners.add(listener);
            tryInvokeTokenListeners();
        }
    }

    private void tryInvokeTokenListeners() {
        synchronized (lock) {
            if (this.token != null) {
                for (OnReceiveTokenListener receiveTokenListener : this.tokenListeners) {
                    receiveTokenListener.withToken(this.token);
                }
                // Clearing after the loop makes each queued waiter fire once. While the token is
                // null, the list is kept for updateToken to flush.
                this.tokenListeners.clear();
            }
        }
    }

    /**
     * Receives the token once it is available.
     */
    @FunctionalInterface
    public interface OnReceiveTokenListener {
        void withToken(String token);
    }

    @Nullable
    public String getToken() {
        return token;
    }
}
