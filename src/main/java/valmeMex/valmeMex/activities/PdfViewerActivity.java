/*
 * Looks up the URL in OfflineCache under the app name. A hit opens the cached file at once; a miss
 * downloads the file with FileDownloader into a new file in the cache directory and opens it when
 * the download finishes. The path is turned into a readable URI by PrivateFileContentProvider, and
 * the activity finishes after handing the file off or after a failure. Because the download
 * listener's thread is not fixed, its result is handled on the UI thread.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.UUID;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

/**
 * Opens the PDF of the extra "pdf_url" in the user's PDF app: from the offline cache of the app
 * "appLongName" when it holds the file, else downloaded with the auth cookie.
 */
public class PdfViewerActivity extends Activity {
    public static final String EXTRA_PDF_URL = "pdf_url";
    public static final String EXTRA_APP_LONG_NAME = "appLongName";
    public static final String EXTRA_AUTH_COOKIE = "extra_auth_cookie";
    private static final String PDF_MIME_TYPE = "application/pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the lookup or download was already started at its first
        // creation, so it is not started again.
        if (savedInstanceState != null) {
            return;
        }
        String url = getIntent().getStringExtra(EXTRA_PDF_URL);
        OfflineCache.CachedFileMetadata cached = OfflineCache.getInstance(this)
                .getCachedDataForUrl(this, getIntent().getStringExtra(EXTRA_APP_LONG_NAME), url);
        if (cached != null) {
            Logger.logDebug("opening cached pdf: " + url);
            openPdf(cached.getFilePath());
            return;
        }
        // A random UUID name keeps separate downloads from writing to the same file; each becomes
        // <uuid>.pdf in the app's cache directory.
        String path = new File(getCacheDir(), UUID.randomUUID() + ".pdf").getAbsolutePath();
        FileDownloader.download(url, path, getIntent().getStringExtra(EXTRA_AUTH_COOKIE), new FileDownloader.SingleDownloadFinishedListener() {
            @Override
            public void onFinished(final FileDownloader.SingleFileDownloadResult result) {
                // startActivity and finish are run on the main thread whichever thread calls
                // onFinished.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.getStatus() == Status.Success) {
                            openPdf(result.getFileName());
                        } else {
                            Toaster.displayToast(getString(R.string.pdf_download_failed));
                            finish();
                        }
                    }
                });
            }
        });
    }

    private void openPdf(String path) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // The provider turns the private path into a content URI, and the read-grant flag lets the
        // viewer app open that URI without file access of its own.
        viewIntent.setDataAndType(PrivateFileContentProvider.allowFile(path), PDF_MIME_TYPE);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (viewIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(viewIntent);
        } else {
            Toaster.displayToast(getString(R.string.pdf_no_viewer));
        }
        // The activity finishes whether or not a viewer was found, so this screen never stays
        // behind the viewer or the toast.
        finish();
    }
}
