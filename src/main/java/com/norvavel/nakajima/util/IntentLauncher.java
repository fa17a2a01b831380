/*
 * Starts whichever activity handles a view intent for the given URL; startActivity throws
 * ActivityNotFoundException when nothing can.
 */
package com.norvavel.nakajima.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class IntentLauncher {

    private IntentLauncher() {
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
