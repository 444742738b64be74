package valmeMex.valmeMex;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valmeMex.valmeMex.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartLoadsTheWhiteLabelAppAndExposesTheBridge() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = activity.findViewById(R.id.appsheet_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity loaded: " + url);
        assertEquals("https://www.appsheet.com?appver=12.6&android=true&from=YOUR_APPSHEET_APP_ID&closeAfterSync=false&a=1t&osv="
                + android.os.Build.VERSION.RELEASE + "&wlg=appsheet-YOUR_APPSHEET_APP_ID&whitelabel=true", url);
        assertNotNull(shadowOf(webView).getJavascriptInterface("JeeneeAndroid"));
    }
}
