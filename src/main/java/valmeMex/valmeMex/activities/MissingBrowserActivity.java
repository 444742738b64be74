/*
 * Shows a layout whose install button opens the store page of Chrome. When no app can handle that
 * link, a toast says so and the screen stays open.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Toaster;

/**
 * Tells that no browser can open the sign-in page and offers to install one from the store.
 */
public class MissingBrowserActivity extends Activity {
    /**
     * A market: link is handled by a store app, not a browser, so it can open on a device that has
     * no browser.
     */
    private static final Uri BROWSER_STORE_URI = Uri.parse("market://details?id=com.android.chrome");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_browser);
        findViewById(R.id.install_browser_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW, BROWSER_STORE_URI);
                // The intent is resolved first because startActivity throws
                // ActivityNotFoundException when nothing can handle it.
                if (storeIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(storeIntent);
                } else {
                    Toaster.displayToast(getString(R.string.missing_browser_no_store));
                }
            }
        });
    }
}
