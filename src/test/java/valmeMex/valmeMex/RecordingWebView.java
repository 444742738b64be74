/*
 * Shadows every WebView in the tests and appends each script passed to evaluateJavascript to a
 * public list, in call order, before Robolectric's own handling runs.
 */
package valmeMex.valmeMex;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, keeping every script the app evaluates (robolectric.properties names it).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The script is recorded before delegating, so it is kept even if the super call throws.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
