/*
 * Checks a plain launch: the exact URL the web view loads for the white-label app, and that a
 * JavaScript interface is registered under the name JeeneeAndroid.
 */
package valmeMex.valmeMex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void launcherStartLoadsTheWhiteLabelAppAndExposesTheBridge() {
        launch();
        System.out.println("MainActivity loaded: " + loadedUrl());
        // osv is taken from the running SDK's release, so the expected URL builds it the same way
        // rather than fixing a number.
        assertEquals("https://www.appsheet.com?appver=12.6&android=true&from=" + WHITE_LABEL_APP_ID + "&closeAfterSync=false&a=1t&osv="
                + android.os.Build.VERSION.RELEASE + "&wlg=appsheet-" + WHITE_LABEL_APP_ID + "&whitelabel=true", loadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("JeeneeAndroid"));
    }
}
