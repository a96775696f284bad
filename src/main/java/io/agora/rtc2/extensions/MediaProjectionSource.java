/*
 * Three package-private static wrappers pass a tag and message straight to android.util.Log at
 * debug, warning and error level.
 */
package io.agora.rtc2.extensions;

import android.util.Log;

/**
 * Logging used by MediaProjectionMgr.
 */
public class MediaProjectionSource {

    static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
