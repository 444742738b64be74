package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;

public final class ShareManager {
    private ShareManager() {
    }

    /**
     * Offers the text to every app that takes shared text, with the message as the chooser's title.
     */
    public static void shareWithAnyApp(Context context, String text, String message) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Only apps that take plain text are offered.
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(shareIntent, message));
    }
}
