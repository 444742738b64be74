/*
 * Builds its WebView in code and hands it to WebViewActivity through getWebView. It returns null
 * both for the script interface object and for its name.
 */
package valmeMex.valmeMex.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the page of the extra "url" in a web view of its own, without the app's bridge.
 */
public class ExternalContentActivity extends WebViewActivity {
    public static final String EXTRA_URL = "url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view is created and set as content before super.onCreate runs, so getWebView already
        // returns it while the base class initializes.
        webView = new WebView(this);
        setContentView(webView);
        super.onCreate(savedInstanceState);
        setupWebView();
        // A plain WebViewClient makes links the page follows load in this view rather than in
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @NotNull
    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    protected Object getJavascriptInterface() {
        return null;
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return null;
    }
}
