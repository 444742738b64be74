/*
 * Keeps per-app offline copies of files listed by URL, with one row per URL in the
 * CachedFilesForTemplate table and matching in-memory metadata, and downloads the files into a
 * private offline directory under random UUID names. The first getInstance loads both in-memory
 * maps from the table, then deletes any file in the directory that no metadata references.
 * setCachedFilesForAppTemplate queues requests, and only the head request runs: it deletes rows
 * and files for URLs no longer listed, adds rows for new URLs, then downloads every row that has
 * no file yet. When the download batch finishes, a queue advancer starts the next request and then
 * runs the caller's callback. One lock guards the two maps and every table write, and both maps
 * share the same metadata objects, so an update made through one is seen through the other.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingCompletionType;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.OfflineCacheDumpAppPlugin;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

// TODO: refactor - break up into smaller classes
// TODO: log more for debugging
// TODO: purge if too big
// TODO: figure out how to handle cache path changes

public class OfflineCache implements OfflineCacheDumpAppPlugin.CacheCommandListener {
    /**
     * Guards only the lazy creation of the singleton.
     */
    @NotNull
    private static final Object initializationLock = new Object();
    private static OfflineCache instance;

    /**
     * Both creation and initialize run under the lock, so a second caller waits until the caches
     * are loaded. Only the first caller's context is used for loading.
     */
    public static OfflineCache getInstance(Context context) {
        synchronized (initializationLock) {
            if (instance == null) {
                instance = new OfflineCache();
                instance.initialize(context);
            }
        }
        return instance;
    }

    /**
     * Listeners are plain fields that the public setters replace. They are read from inside the
     * download callbacks.
     */
    @Nullable
    private CacheCompletedListener cacheCompletedListener;
    @Nullable
    private CacheProgressListener cacheProgressListener;

    /**
     * Held around every read or write of the two metadata maps and the CachedFilesForTemplate
     * table. Java monitors are reentrant, so the nested private methods take it again without
     * blocking themselves.
     */
    @NotNull
    private final Object databaseAndInMemoryCacheLock = new Object();
    /**
     * Guards requestQueue only. While it is held, no other lock is taken inside it.
     */
    @NotNull
    private final Object requestQueueLock = new Object();
    /**
     * The head entry is the request that is currently running. Later entries wait until the queue
     * advancer reaches them.
     */
    @NotNull
    private Queue<CacheRequest> requestQueue = new LinkedList<>();

    /**
     * Handle for the batch most recently started by updateFilesInCacheForTemplate.
     * cancelCurrentCaching uses it to stop that batch.
     */
    @Nullable
    private FileDownloader.MultipleFileDownloadCancellation currentCachingCancellation;

    /**
     * Holds the arguments of one setCachedFilesForAppTemplate call until that call reaches the
     * head of the queue.
     */
    private static class CacheRequest {
        private final String appId;
        private final String[] urls;
        private final Runnable callback;

        CacheRequest(String appId, String[] urls, Runnable callback) {
            this.appId = appId;
            this.urls = urls;
            this.callback = callback;
        }
    }

    /**
     * Its lists hold the same CachedFileMetadata objects that cachedUrlMetadataMap points to, so
     * setting filePath on one object updates both views.
     */
    @NotNull
    // list of metadata for files cached for each appid
    private Map<String, List<CachedFileMetadata>> cachedFileMetadataMap = Collections.synchronizedMap(new HashMap<String, List<CachedFileMetadata>>());
    @NotNull
    // lookup on cache metadata from url and appId
    private Map<String, CachedFileMetadata> cachedUrlMetadataMap = Collections.synchronizedMap(new HashMap<String, CachedFileMetadata>());

    /**
     * Static and set once, on the first getOfflineCachePath call, then reused.
     */
    @Nullable
    private static String offlineCachePath;

    /**
     * Called when the singleton is created.
     * @param context the context to use for initializing the cache
     */
    private void initialize(@NotNull Context context) {
        // The maps must be loaded first. Otherwise no file would appear referenced, and every
        // downloaded file would be deleted as an orphan.
        initializeInMemoryCachesFromDatabase(context);
        deleteOrphanedFilesFromCache(context); // clean up files in the cache that have no metadata
    }

    /**
     * Starts from the bare names in the cache directory and removes each name that some metadata
     * filePath points to. For example, a directory holding a and b, with metadata referencing
     * .../offline/a, leaves {b}. Rows not yet downloaded have a null filePath and reference
     * nothing.
     */
    private Set<String> getOrphanedFilesInCache(Context context) {
        synchronized (databaseAndInMemoryCacheLock) {
            Set<String> cachedFiles = getCacheFileNames(context);

            for (String appId : cachedFileMetadataMap.keySet()) {
                List<CachedFileMetadata> cachedFilesForApp = cachedFileMetadataMap.get(appId);
                for (CachedFileMetadata cachedFile : cachedFilesForApp) {
                    if (cachedFile.filePath != null) {
                        // The comparison is by name only, because the directory listing gives bare
                        // names while filePath holds a full path.
                        String fileName = new File(cachedFile.filePath).getName();
                        if (cachedFiles.contains(fileName)) {
                            cachedFiles.remove(fileName);
                        }
                    }
                }
            }
            return cachedFiles;
        }
    }

    /**
     * The success and failure counts are used only for the two log lines.
     */
    private void deleteOrphanedFilesFromCache(Context context) {
        synchronized (databaseAndInMemoryCacheLock) {
            int successes = 0;
            int failures = 0;

            Logger.logDebug("Starting to delete orphaned files");

            Set<String> orphanedFiles = getOrphanedFilesInCache(context);
            for (String file : orphanedFiles) {
                // Passes a bare name, which deleteFileFromCache resolves against the cache
                // directory.
                boolean deletionSucceeded = deleteFileFromCache(context, file);
                if (deletionSucceeded) {
                    successes++;
                } else {
                    failures++;
                }
            }

            Logger.logDebug("deleted " + successes + " orphaned cache files");
            Logger.logDebug(failures + " cache files were not able to be deleted");
        }
    }

    private static Set<String> getCacheFileNames(Context context) {
        // Makes sure the directory exists before it is listed.
        createCacheDirectoryIfNotExists(context);
        Set<String> files = new HashSet<>();

        File directory = new File(getOfflineCachePath(context));
        List<String> fileNames = Arrays.asList(directory.list());
        files.addAll(fileNames);
        return files;
    }

    private static void createCacheDirectoryIfNotExists(Context context) {
        File dir = new File(getOfflineCachePath(context));
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * The path is computed on the first call by joining the app files directory with "/offline/"
     * through Util.combinePaths, and is cached after that.
     */
    static String getOfflineCachePath(Context context) {
        if (offlineCachePath == null) {
            offlineCachePath = Util.combinePaths(AppSheetApplication.getFilesDirPath(context), "/offline/");
            // The field is assigned before this call, so the nested getOfflineCachePath call
            // inside it returns early instead of recursing.
            createCacheDirectoryIfNotExists(context);
        }
        return offlineCachePath;
    }

    /**
     * Reads every table row and builds both maps. The FileName column becomes filePath and stays
     * null until that row's file has been downloaded.
     */
    private void initializeInMemoryCachesFromDatabase(Context context)
    {
        synchronized (databaseAndInMemoryCacheLock) {
            AppSheetDatabaseOpenHelper appSheetOpenHelper = new AppSheetDatabaseOpenHelper(context);
            SQLiteDatabase db = appSheetOpenHelper.getReadableDatabase();
            Cursor c = db.rawQuery("Select * from CachedFilesForTemplate Order By TemplateId", new String[]{});

            while (c.moveToNext()) {
                String appId = c.getString(c.getColumnIndex("TemplateId"));
                if (!cachedFileMetadataMap.containsKey(appId)) {
                    cachedFileMetadataMap.put(appId, Collections.synchronizedList(new ArrayList<CachedFileMetadata>()));
                }
                // The argument order is id, url, mimeType, filePath, so the FileName column lands
                // in filePath.
                CachedFileMetadata metadata = new CachedFileMetadata(c.getLong(c.getColumnIndex("Id")), c.getString(c.getColumnIndex("Url")), c.getString(c.getColumnIndex("MimeType")), c.getString(c.getColumnIndex("FileName")));
                cachedFileMetadataMap.get(appId).add(metadata);
                // If an app has two rows with the same url, both stay in the list, but the lookup
                // keeps only the later row.
                cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(appId, metadata.url), metadata);
            }
            c.close();
            db.close();
        }
    }

    private String getLookupKeyFromUrlAndTemplate(String appId, String url) {
        return appId + url;
    }

    /**
     * Accepts either a bare name in the cache directory or an absolute path. Returns false both
     * when delete fails and when any exception is caught, and never throws.
     */
    private boolean deleteFileFromCache(Context context, String fileName)
    {
        try {
            if (!Util.isAbsolutePath(fileName)) {
                fileName = Util.combinePaths(getOfflineCachePath(context), fileName);
            }

            File file = new File(fileName);
            if (file.delete()) {
                Logger.logDebug("deleted file " + fileName + " from offline cache");
                return true;
            } else {
                Logger.logDebug("failed to deleted file " + fileName + " from offline cache");
                return false;
            }
        } catch (Exception e) {
            Logger.logDebugException("failed to delete file in offline cache", e);
            return false;
        }
    }

    /**
     * Collects this app's metadata that has no filePath, downloads it all as one batch, and
     * records each success. The two paths order their notices differently. With nothing to
     * download, it reports NoUpdate and then runs callback synchronously while the lock is still
     * held. Otherwise, when the batch finishes, it runs callback first and then reports
     * CacheChanged.
     */
    private void updateFilesInCacheForTemplate(final Context context, String appId, final Runnable callback) {
        Logger.logDebug("updating files in cache for template");

        synchronized (databaseAndInMemoryCacheLock) {
            ArrayList<CachedFileMetadata> itemsToCache = new ArrayList<>();

            // collect metadata with no file path yet - those files still need to be downloaded
            // first make sure there is a reference to the list for the passed in appId
            if (!cachedFileMetadataMap.containsKey(appId)) {
                // Guarantees that the get call below never returns null for a new appId.
                cachedFileMetadataMap.put(appId, new ArrayList<CachedFileMetadata>());
            }

            for (CachedFileMetadata cachedFile : cachedFileMetadataMap.get(appId)) {
                if (cachedFile.filePath == null) {
                    itemsToCache.add(cachedFile);
                }
            }

            List<FileDownloader.DownloadRequest> requests = new ArrayList<>();
            final HashMap<String, CachedFileMetadata> urlToMetadataMap = new HashMap<>();
            for (CachedFileMetadata item : itemsToCache) {
                // A random UUID gives each download its own target name in the cache directory.
                // The path stored afterwards is the one the download result reports.
                final String uuid = UUID.randomUUID().toString();
                final String filePath = Util.combinePaths(getOfflineCachePath(context), uuid);
                final String fullPathName = new File(filePath).getAbsolutePath();
                requests.add(new FileDownloader.DownloadRequest(item.url, fullPathName));
                // Keyed by url so each progress event can be mapped back to its row. This works
                // because URLs are deduplicated for each request.
                urlToMetadataMap.put(item.url, item);
            }
            if (requests.size() == 0) {
                Logger.logDebug("no files to cache");
                if (cacheCompletedListener != null) {
                    cacheCompletedListener.onCachingComplete(new CachingCompletionInfo(CachingCompletionType.NoUpdate));
                }
                // When callback is the queue advancer, it can start the next request right here.
                // That call re-enters the lock this thread already holds.
                callback.run();
                return;
            }
            Logger.logDebug("starting to cache files");
            // These final locals are captured by the listener and shared across all progress
            // events of this batch.
            final int totalFilesToCache = requests.size();
            final AtomicInteger filesCached = new AtomicInteger(0);

            currentCachingCancellation = FileDownloader.downloadMultipleFiles(requests, new FileDownloader.MultipleFileDownloadProgressListener() {
                @Override
                public void onProgress(FileDownloader.SingleFileDownloadResult progress) {
                    if (cacheProgressListener != null) {
                        // the count includes this file, so the last report equals the total;
                        // failed downloads are counted too
                        cacheProgressListener.onProgress(new CachingProgressInfo(totalFilesToCache, filesCached.incrementAndGet()));
                    }
                    // Only successes update the row. A failed row keeps a null filePath, so the
                    // next update for this app collects it again and retries it.
                    if (progress.getStatus() == Status.Success) {
                        Logger.logDebug("cached url (" + filesCached + "/" + totalFilesToCache + ") : " + progress.getUrl());
                        updateCacheForDownloadedFile(context, urlToMetadataMap.get(progress.getUrl()), progress.getFileName(), progress.getMimeType());
                    } else {
                        Logger.logDebug("did NOT cache url: " + progress.getUrl());
                    }
                }
            }, new FileDownloader.MultipleFileDownloadFinishedListener() {
                @Override
                public void onFinished(FileDownloader.MultipleFileDownloadResult results) {
                    Logger.logDebug("finished caching offline content");
                    callback.run();
                    if (cacheCompletedListener != null) {
                        cacheCompletedListener.onCachingComplete(new CachingCompletionInfo(CachingCompletionType.CacheChanged));
                    }
                }
            });
        }
    }

    /**
     * Writes the downloaded file name and mime type to the row by id, then copies them onto the
     * shared metadata object. That makes containsCachedDataForUrl see the file through either map.
     */
    private void updateCacheForDownloadedFile(Context context, CachedFileMetadata item, String fileName, String mimeType)
    {
        synchronized (databaseAndInMemoryCacheLock) {
            AppSheetDatabaseOpenHelper appSheetDatabaseOpenHelper = new AppSheetDatabaseOpenHelper(context);
            SQLiteDatabase db = appSheetDatabaseOpenHelper.getWritableDatabase();
            SQLiteStatement update = db.compileStatement("UPDATE CachedFilesForTemplate SET FileName = ?, MimeType = ? WHERE Id = ?");
            update.bindAllArgsAsStrings(new String[] {fileName, mimeType, String.valueOf(item.id)});
            update.execute();
            db.close();

            item.filePath = fileName;
            item.mimeType = mimeType;
        }
    }

    /**
     * Tell the offline cache to replace any cached files for the specified app with the ones included
     * in the list from the server. For existing files, do nothing - just leave the current cached files
     * alone.
     * @param context the context to use for the operation
     * @param appId the id of the app to update the cached files for
     * @param urls the list of urls from the server
     * @param callback the callback to call when the caching is complete (or there is nothing to update)
     */
    public synchronized void setCachedFilesForAppTemplate(final Context context, final String appId, String[] urls, Runnable callback) {

        // A queue size above one after the add means another request is running. The queue
        // advancer starts this one later. For example, if A is running and B arrives, the size
        // becomes 2 and this returns; when A finishes, poll drops A and peek gives B.
        synchronized (requestQueueLock) {
            requestQueue.add(new CacheRequest(appId, urls, callback));

            if (requestQueue.size() > 1) {
                // we just wait here and process it later
                return;
            }
        }
        // These arguments match the head entry that was just added.
        cacheRequestAtHeadOfQueue(context, appId, urls, callback);
    }

    /**
     * Brings the app's rows in line with urls, then downloads the rows that are still missing
     * files. The queue advancer is passed as the completion callback, so the caller's callback
     * runs only after the next queued request has been started.
     */
    private void cacheRequestAtHeadOfQueue(final Context context, final String appId, String[] urls, final Runnable callback) {
        final Runnable queueAdvancer = new Runnable() {
            @Override
            public void run() {
                // drop the finished request, start the next queued one, then notify the caller
                CacheRequest next;
                synchronized (requestQueueLock) {
                    // poll drops the finished head entry. An empty queue, for example one emptied
                    // by cancelCurrentCaching, ends the chain here, and the caller's callback is
                    // not run.
                    if (requestQueue.poll() == null) {
                        return;
                    }
                    // the next request stays at the head while it runs; it is started outside
                    // the queue lock, which is never held while another lock is taken
                    next = requestQueue.peek();
                }
                if (next != null) {
                    cacheRequestAtHeadOfQueue(context, next.appId, next.urls, next.callback);
                }
                callback.run();
            }
        };

        synchronized (databaseAndInMemoryCacheLock) {
            List<String> cleanedUrls = new ArrayList<>();
            // Drops the empty string and any string made only of whitespace. For example, " \t" is
            // dropped but " a " is kept.
            for (String url : urls) {
                // filter out empty urls - sometimes we get urls with just a space
                if (url.length() != 0 && !url.equals(" ") && !url.matches("^\\s+$")) {
                    cleanedUrls.add(url);
                }
            }
            Logger.logDebug("filtered out empty urls from cache list, left with this many: " + cleanedUrls.size());

            urls = Util.unique(cleanedUrls.toArray(new String[cleanedUrls.size()]));
            Logger.logDebug("filtered out duplicate urls from cache list, left with this many: " + urls.length);

            // start with all cached files for the app; whatever is left after the loop is obsolete
            List<CachedFileMetadata> cachedFilesForTemplate = cachedFileMetadataMap.containsKey(appId) ?
                    new ArrayList<>(cachedFileMetadataMap.get(appId)) :
                    new ArrayList<CachedFileMetadata>();
            List<String> newUrls = new ArrayList<>();

            // CachedFileMetadata does not override equals, so remove matches the exact object. For
            // example, with cached {a, b} and urls {b, c}, b is removed from the copy, a is left
            // as obsolete, and c becomes new.
            for (String url : urls) {
                if (cachedUrlMetadataMap.containsKey(getLookupKeyFromUrlAndTemplate(appId, url))) {
                    cachedFilesForTemplate.remove(cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(appId, url)));
                } else {
                    newUrls.add(url);
                }
            }

            // delete all cached items that are no longer needed
            for (CachedFileMetadata obsoleteFile : cachedFilesForTemplate) {
                // Each removal opens and closes its own database connection.
                removeCachedItem(context, appId, obsoleteFile);
            }

            for (String url : newUrls) {
                addCachedItem(context, appId, url);
            }

            // This runs even when no URL changed, so rows left undownloaded by earlier failures
            // are retried.
            updateFilesInCacheForTemplate(context, appId, queueAdvancer);
        }
    }

    /**
     * Gets whether there is cached data for the specified url in the specified app
     * @return true if the cache has downloaded data for the specified url in the app, false otherwise
     */
    // TODO: handle case where url is for photo uploaded by user, also handle case where app developer adds user photo to normal private bundle
    public boolean containsCachedDataForUrl(Context context, String appId, String url) {
        // Reports true only when a row exists, its filePath is non-empty, and the file is still on
        // disk.
        synchronized (databaseAndInMemoryCacheLock) {
            String lookupKey = getLookupKeyFromUrlAndTemplate(appId, url);
            if (cachedUrlMetadataMap.containsKey(lookupKey)) {
                CachedFileMetadata data = cachedUrlMetadataMap.get(lookupKey);
                if (!Util.isNullOrEmpty(data.filePath)) {
                    if (new File(data.filePath).exists()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Gets the metadata for the cached file at the specified url
     * @return {@code null} if no downloaded file exists for the url
     */
    @Nullable
    public CachedFileMetadata getCachedDataForUrl(Context context, String appId, String url) {
        // Holding the lock across the check and the get means nothing can remove the entry between
        // them.
        synchronized (databaseAndInMemoryCacheLock) {
            if (containsCachedDataForUrl(context, appId, url)) {
                return cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(appId, url));
            } else {
                return null;
            }
        }
    }

    // TODO: fix bug - make completion listener impossible to stomp on by putting request into queue
    public void setCacheCompletedListener(CacheCompletedListener listener) {
        // There is a single listener slot shared by every request. Each call replaces the previous
        // listener.
        cacheCompletedListener = listener;
    }

    public void setCacheProgressListener(CacheProgressListener listener) {
        cacheProgressListener = listener;
    }

    public void clearCacheCompletedListener() {
        cacheCompletedListener = null;
    }

    public void clearCacheProgressListener() {
        cacheProgressListener = null;
    }

    /**
     * Cancels the running batch and empties the queue first, so no queued request starts
     * afterwards. Then it deletes the rows and files of every app. The app keys stay in the map
     * with empty lists.
     */
    public void clearCache(Context context) {
        synchronized (databaseAndInMemoryCacheLock) {
            cancelCurrentCaching();

            for (String appId : cachedFileMetadataMap.keySet()) {
                // This changes only the per-app lists and never the map's keys, so the keySet
                // iteration is not disturbed.
                removeAllCachedItemsForAppTemplate(context, appId);
            }
        }
    }

    // TODO: make sure there is not an existing request in the request queue that would override this change
    private void removeAllCachedItemsForAppTemplate(Context context, String appId) {
        synchronized (databaseAndInMemoryCacheLock) {
            List<CachedFileMetadata> metadata = cachedFileMetadataMap.get(appId);

            if (metadata != null) {
                // One connection is shared by all deletions for this app.
                SQLiteDatabase db = getWriteableDb(context);

                while (!metadata.isEmpty()) {
                    // removeCachedItem removes the item from this same list, so reading index 0
                    // each time ends the loop once the list is empty.
                    removeCachedItem(context, appId, metadata.get(0), db);
                }

                db.close();
            }
        }
    }

    private SQLiteDatabase getWriteableDb(Context context) {
        AppSheetDatabaseOpenHelper appSheetDatabaseOpenHelper = new AppSheetDatabaseOpenHelper(context);
        return appSheetDatabaseOpenHelper.getWritableDatabase();
    }

    private void removeCachedItem(Context context, String appId, CachedFileMetadata itemToRemove) {
        SQLiteDatabase db = getWriteableDb(context);
        removeCachedItem(context, appId, itemToRemove, db);
        db.close();
    }

    /**
     * Removes the item from both maps, deletes its row, and then deletes its file if it has been
     * downloaded. The caller owns db and closes it.
     */
    private void removeCachedItem(Context context, String appId, CachedFileMetadata itemToRemove, SQLiteDatabase db) {
        synchronized (databaseAndInMemoryCacheLock) {
            cachedUrlMetadataMap.remove(getLookupKeyFromUrlAndTemplate(appId, itemToRemove.url));
            cachedFileMetadataMap.get(appId).remove(itemToRemove);
            // SQLite column names ignore case, so ID matches the Id column.
            SQLiteStatement deleteCachedItemStatement = db.compileStatement("DELETE FROM CachedFilesForTemplate WHERE ID = ? ");
            deleteCachedItemStatement.bindString(1, String.valueOf(itemToRemove.id));
            deleteCachedItemStatement.execute();

            if (!Util.isNullOrEmpty(itemToRemove.filePath)) {
                deleteFileFromCache(context, itemToRemove.filePath);
            }
        }
    }

    /**
     * Inserts a row with only TemplateId and Url, so FileName and MimeType stay null, and
     * registers the new metadata in both maps.
     */
    private void addCachedItem(Context context, String appId, String url)
    {
        synchronized (databaseAndInMemoryCacheLock) {
            SQLiteDatabase db = getWriteableDb(context);

            SQLiteStatement insert = db.compileStatement("INSERT INTO CachedFilesForTemplate (TemplateId, Url) Values (?, ?)");
            insert.bindAllArgsAsStrings(new String[]{appId, url});
            insert.execute();

            // last_insert_rowid is tracked per connection, so it must be read on this db before
            // closing. simpleQueryForLong returns the first row's value.
            SQLiteStatement lastInsertRowStatement = db.compileStatement("SELECT last_insert_rowid() FROM CachedFilesForTemplate");
            long rowId = lastInsertRowStatement.simpleQueryForLong();

            // The null filePath marks the row as not yet downloaded, which makes
            // updateFilesInCacheForTemplate pick it up.
            CachedFileMetadata metadata = new CachedFileMetadata(rowId, url, null, null);
            // first make sure there is a reference to the list for the passed in appId
            if (!cachedFileMetadataMap.containsKey(appId)) {
                cachedFileMetadataMap.put(appId, Collections.synchronizedList(new ArrayList<CachedFileMetadata>()));
            }
            cachedFileMetadataMap.get(appId).add(metadata);
            cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(appId, url), metadata);

            db.close();
        }
    }

    private void cancelCurrentCaching()
    {
        // The handle is cleared after cancelling, so a later call does not cancel the same batch
        // again.
        if (currentCachingCancellation != null) {
            currentCachingCancellation.cancel();
            currentCachingCancellation = null;
        }

        synchronized (requestQueueLock) {
            // Queued requests are dropped along with their callbacks, and none of those callbacks
            // will be run.
            requestQueue.clear();
        }
    }

    /**
     * id is the table row id. mimeType and filePath stay null until a download succeeds, and then
     * hold the values the downloader reported.
     */
    public static class CachedFileMetadata
    {
        private final long id;
        private final String url;
        @Nullable
        private String mimeType;
        @Nullable
        private String filePath;

        CachedFileMetadata(long id, String url, @Nullable String mimeType, @Nullable String filePath) {
            this.id = id;
            this.url = url;
            this.mimeType = mimeType;
            this.filePath = filePath;
        }

        @Nullable
        public String getFilePath() {
            return filePath;
        }

        @Nullable
        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * Prints one tab-separated line per row: appId, url, the file's bare name or "<not
     * downloaded>", and the mime type.
     */
    @Override
    public void doList(PrintStream writer) {
        synchronized (databaseAndInMemoryCacheLock) {
            for (String appId : cachedFileMetadataMap.keySet()) {
                for (CachedFileMetadata metadata : cachedFileMetadataMap.get(appId)) {
                    String fileName = metadata.filePath != null ? new File(metadata.filePath).getName() : "<not downloaded>";
                    writer.println(appId + "\t" + metadata.url + "\t" + fileName + "\t" + metadata.mimeType);
                }
            }
        }
    }

    @Override
    public void doPrint(String filename, PrintStream writer) {
        // getName strips any directories from filename, so only files directly in the cache
        // directory can be read.
        File file = new File(getOfflineCachePath(AppSheetApplication.getContext()), new File(filename).getName());
        try {
            writer.write(FileUtils.readFileToByteArray(file));
            writer.println();
        } catch (IOException e) {
            // A missing file and a read error both print this same message.
            writer.println("no such file in the offline cache: " + filename);
        }
    }

    @Override
    public void doClear(PrintStream writer) {
        // Uses the application context because the debug command supplies none.
        clearCache(AppSheetApplication.getContext());
        writer.println("cleared the offline cache");
    }

    public interface CacheCompletedListener {
        void onCachingComplete(CachingCompletionInfo completionInfo);
    }

    public interface CacheProgressListener {
        void onProgress(CachingProgressInfo progress);
    }
}
