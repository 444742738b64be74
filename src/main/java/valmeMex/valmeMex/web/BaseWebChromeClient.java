package valmeMex.valmeMex.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import valmeMex.valmeMex.helpers.Logger;

/**
 * The chrome client of the app's web views: the page's console goes to the app's log.
 */
public class BaseWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.logDebug("console: " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        // Returning true marks the message as handled, so WebView does not log it a second time.
        return true;
    }
}
