/*
 * Downloads URLs over one shared OkHttp client with 5-second connect and read timeouts and up to
 * three attempts per request. downloadFileSync returns the raw response; downloadSync streams its
 * body into a file and reports a SingleFileDownloadResult instead of throwing. download runs
 * downloadSync on a new thread and hands the result to a listener, while downloadMultipleFiles
 * queues one task per request on a fixed five-thread pool, reports each result through a progress
 * listener and the collected list once all are done, and can stop tasks that have not started yet
 * through the returned cancellation handle.
 */
package valmeMex.valmeMex.helpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

import valmeMex.valmeMex.generic.Status;

public class FileDownloader
{
    private static final String ContentTypeHeaderName = "Content-Type";

    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 5000;

    private static final int STATIC_DOWNLOAD_RETRIES = 3;

    /**
     * One shared client lets every download reuse its connection pool and timeout settings.
     */
    private static final OkHttpClient client = newOkHttpClient();

    private static final int DOWNLOADER_THREAD_COUNT = 5;

    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private static final int KEEP_ALIVE_TIME = 1;

    private static LinkedBlockingQueue<Runnable> downloadQueue = new LinkedBlockingQueue<>();

    /**
     * Core and maximum size are both five, so at most five downloads run at once and the rest wait
     * in the unbounded queue; the one-second keep-alive only affects threads beyond the core size,
     * so none apply here.
     */
    private static ThreadPoolExecutor downloadThreadPool = new ThreadPoolExecutor(DOWNLOADER_THREAD_COUNT, DOWNLOADER_THREAD_COUNT, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, downloadQueue);

    private FileDownloader()
    {

    }

    /**
     * Each call starts its own thread, and the listener is invoked on that thread, not on the
     * caller's.
     */
    public static void download(final String downloadUrl, final String pathToStoreFile, @Nullable final String authCookie, final SingleDownloadFinishedListener finishedListener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SingleFileDownloadResult result = downloadSync(downloadUrl, pathToStoreFile, authCookie);
                finishedListener.onFinished(result);
            }
        }).start();
    }

    @Nullable
    public static Response downloadFileSync(String url, @Nullable String authCookie) throws Exception
    {
        Request.Builder requestBuilder = new Request.Builder().url(url);

        if (authCookie != null)
        {
            // The cookie is sent under a fixed name whenever a value is given.
            requestBuilder.addHeader("Cookie", ".JEENEEATH=" + authCookie);
        }

        Request request = requestBuilder.build();

        // Only exceptions from execute, such as timeouts or connection errors, trigger another
        // attempt; any HTTP response, error statuses included, is returned on the first try.
        for (int i = 0; i < STATIC_DOWNLOAD_RETRIES; i++)
        {
            try
            {
                return client.newCall(request).execute();
            }
            catch (Exception e)
            {
                Logger.logDebug("failed to download url " + url + ", retrying (" + (STATIC_DOWNLOAD_RETRIES - i) + " tries left)");
            }
        }

        throw new Exception("ran out of retries downloading from url: " + url);
    }

    /**
     * Never throws: a download exception, a non-2xx response or a write error each produce a
     * failure result, and a success carries the Content-Type header and the body's declared
     * length.
     */
    public static SingleFileDownloadResult downloadSync(String downloadUrl, String pathToStoreFile, @Nullable String authCookie)
    {
        Response response = null;

        try
        {
            response = downloadFileSync(downloadUrl, authCookie);
        }
        catch (IOException e)
        {
            Logger.logDebugException("failed to download file from url due to exception: " + downloadUrl, e);
            return SingleFileDownloadResult.newFailureResult(downloadUrl);
        }
        catch (Exception e)
        {
            Logger.logDebug("failed to download file from url: " + downloadUrl);
            return SingleFileDownloadResult.newFailureResult(downloadUrl);
        }

        if (response == null || !response.isSuccessful())
        {
            Logger.logDebug("failed to download file from url: " + downloadUrl + "  response is null of failed");
            if (response != null)
            {
                response.close();
            }
            return SingleFileDownloadResult.newFailureResult(downloadUrl);
        }

        FileOutputStream output = null;

        try
        {
            // FileOutputStream overwrites any existing file at this path.
            output = new FileOutputStream(pathToStoreFile);
            IOUtils.copy(response.body().byteStream(), output);
        }
        catch (IOException e)
        {
            Logger.logDebugException("failed to write pdf to output file", e);
            return SingleFileDownloadResult.newFailureResult(downloadUrl);
        }
        finally
        {
            // Runs on both the success and the write-failure paths, so the response and the file
            // stream are always closed before returning.
            if (response != null)
            {
                response.close();
            }

            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    Logger.logDebug("failed to close the output stream of a cached file: " + pathToStoreFile);
                }
            }
        }

        // getMimeType is null when the server sent no Content-Type, and the size is -1 when the
        // body length is unknown.
        return new SingleFileDownloadResult(Status.Success, response.header(ContentTypeHeaderName), downloadUrl, pathToStoreFile, response.body().contentLength());
    }

    public static MultipleFileDownloadCancellation downloadMultipleFiles(final Collection<DownloadRequest> downloadRequests, final MultipleFileDownloadProgressListener progressListener, final MultipleFileDownloadFinishedListener finishedListener)
    {
        final MultipleFileDownloadCancellation cancellation = new MultipleFileDownloadCancellation();
        final ArrayList<SingleFileDownloadResult> results = new ArrayList<>();
        final Iterator<DownloadRequest> iterator = downloadRequests.iterator();
        final Object collectionLocker = new Object();
        // With an empty collection no task is queued and finishedListener is never called.
        final int totalRequests = downloadRequests.size();

        for (int i = 0; i < totalRequests; i++)
        {
            // Tasks are not bound to particular requests; each one pulls the next request from the
            // shared iterator when it runs.
            downloadThreadPool.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (cancellation.locker)
                    {
                        // A task that sees the flag returns without adding a result, so after a
                        // cancel the count never reaches totalRequests and finishedListener is not
                        // called; tasks already past this check still download.
                        if (cancellation.isCancelled)
                        {
                            Logger.logDebug("offline caching cancelled");
                            return;
                        }
                    }

                    DownloadRequest request;

                    synchronized (collectionLocker)
                    {
                        // The iterator is not thread-safe, so up to five pool threads take
                        // requests from it one at a time under this lock.
                        request = iterator.next();
                    }

                    SingleFileDownloadResult result = downloadSync(request.url, request.pathToStoreFile, null);
                    // Called on a pool thread, possibly from several threads at once.
                    progressListener.onProgress(result);

                    boolean isLast;
                    // Adding and checking under one lock means only the task that adds the final
                    // result sees isLast as true.
                    synchronized (collectionLocker)
                    {
                        results.add(result);
                        // finished only once every request has produced a result
                        isLast = results.size() == totalRequests;
                    }

                    if (isLast)
                    {
                        // Runs on the pool thread of the last finisher; the list is in completion
                        // order, not request order.
                        finishedListener.onFinished(new MultipleFileDownloadResult(results));
                    }
                }
            });
        }

        return cancellation;
    }

    public static class MultipleFileDownloadCancellation
    {
        private final Object locker = new Object();

        private boolean isCancelled = false;

        /**
         * Stops any further file downloading being enqueued
         * to be executed. Files that are currently downloading
         * won't be cancelled, but new requests will not be fulfilled.
         */
        public void cancel()
        {
            synchronized (locker)
            {
                if (isCancelled)
                {
                    // A second cancel throws, so callers must cancel at most once.
                    throw new IllegalStateException("already cancelled");
                }

                this.isCancelled = true;
            }
        }
    }

    public static class DownloadRequest
    {
        private String url;

        private String pathToStoreFile;

        public DownloadRequest(String url, String pathToStoreFile)
        {
            this.url = url;
            this.pathToStoreFile = pathToStoreFile;
        }

        public String getUrl()
        {
            return url;
        }

        public String getPathToStoreFile()
        {
            return pathToStoreFile;
        }
    }

    /**
     * Wraps the same list the download tasks filled; the constructor does not copy it.
     */
    public static class MultipleFileDownloadResult
    {
        private ArrayList<SingleFileDownloadResult> singleFileDownloadResults;

        public MultipleFileDownloadResult(ArrayList<SingleFileDownloadResult> result)
        {
            this.singleFileDownloadResults = result;
        }

        public ArrayList<SingleFileDownloadResult> getSingleFileDownloadResults()
        {
            return singleFileDownloadResults;
        }
    }

    public static class SingleFileDownloadResult
    {
        private Status status;

        private String mimeType;

        private String url;

        /**
         * Holds the full storage path passed to downloadSync, not just a file name.
         */
        private String fileName;

        private long size;

        public SingleFileDownloadResult(Status status, String mimeType, String url, String fileName, long size)
        {
            this.status = status;
            this.mimeType = mimeType;
            this.url = url;
            this.fileName = fileName;
            this.size = size;
        }

        public static SingleFileDownloadResult newFailureResult(String url)
        {
            // Failure results have a null mime type and file path and a size of 0.
            return new SingleFileDownloadResult(Status.Failure, null, url, null, 0);
        }

        public Status getStatus()
        {
            return status;
        }

        public String getMimeType()
        {
            return mimeType;
        }

        public long getSize()
        {
            return size;
        }

        public String getUrl()
        {
            return this.url;
        }

        public String getFileName()
        {
            return this.fileName;
        }
    }

    private static OkHttpClient newOkHttpClient()
    {
        return new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .build();
    }

    public interface SingleDownloadFinishedListener
    {
        void onFinished(SingleFileDownloadResult result);
    }

    public interface MultipleFileDownloadFinishedListener
    {
        void onFinished(MultipleFileDownloadResult result);
    }

    public interface MultipleFileDownloadProgressListener
    {
        void onProgress(SingleFileDownloadResult result);
    }
}
