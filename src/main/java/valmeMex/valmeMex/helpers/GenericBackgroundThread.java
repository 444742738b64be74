package valmeMex.valmeMex.helpers;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valmeMex.valmeMex.util.RunnableEx;

/**
 * One shared background thread: work runs in the order it was posted, and a failing task is
 * logged without stopping the ones after it.
 */
public final class GenericBackgroundThread {
    private static final Object singletonLocker = new Object();
    private static GenericBackgroundThread INSTANCE;

    /**
     * One thread keeps posted work in order; as a daemon it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "generic-background-thread");
        thread.setDaemon(true);
        return thread;
    });

    private GenericBackgroundThread() {
    }

    /**
     * The lock makes sure concurrent first calls create only one instance.
     */
    public static GenericBackgroundThread getInstance() {
        synchronized (singletonLocker) {
            if (INSTANCE == null) {
                INSTANCE = new GenericBackgroundThread();
            }
        }
        return INSTANCE;
    }

    public void postWork(final RunnableEx work) {
        executor.execute(() -> {
            try {
                work.run();
            } catch (Throwable e) {
                // logged to logcat only: Logger itself posts its file work here
                Log.d(Logger.LOG_TAG, "background work failed: " + Log.getStackTraceString(e));
            }
        });
    }
}
