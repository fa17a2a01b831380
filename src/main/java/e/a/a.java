package e.a;

import android.util.Log;

/**
 * The app's log call.
 */
public final class a {

    private a() {
    }

    public static void a(String message) {
        Log.d("nakajima", message);
    }
}
