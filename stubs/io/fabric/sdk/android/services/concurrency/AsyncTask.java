/*
 * Stand-in for Fabric's AsyncTask (io.fabric.sdk.android), which no registry serves: only the
 * member that the app calls, static execute(Runnable), running the work on a background thread.
 */
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AsyncTask {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
