/*
 * Logs an uncaught exception through Logger.logDebugException, queues a log flush, then hands the
 * exception to the previous handler, or exits with status -1 when there is none.
 */
package valmeMex.valmeMex.helpers;

public class TopLevelExceptionHandler implements Thread.UncaughtExceptionHandler {
    Thread.UncaughtExceptionHandler mOriginalHandler;

    public TopLevelExceptionHandler(Thread.UncaughtExceptionHandler originalHandler) {
        mOriginalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.logDebugException("top level exception caught, logging it and aborting", e);
        Logger.flushLogFile();

        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(t, e);
        } else {
            System.exit(-1);
        }
    }
}
