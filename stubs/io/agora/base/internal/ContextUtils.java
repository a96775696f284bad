// Stand-in for ContextUtils of the host SDK, which can't be had here: it only holds the
// application context that the SDK hands in at start-up.
package io.agora.base.internal;

import android.content.Context;

public class ContextUtils {

    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
