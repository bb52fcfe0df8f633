package com.miroria.base.unity;

import android.util.Log;

import java.util.logging.Level;

/**
 * Logs through android.util.Log only what is at or above the level set. It starts at errors only.
 */
public final class UnityLogger {

    private static final String TAG = "UnityPlugin";
    private static volatile Level sLevel = Level.SEVERE;

    private UnityLogger() {
    }

    public static void setLogLevel(Level level) {
        sLevel = level;
    }

    public static void e(String message) {
        if (Level.SEVERE.intValue() >= sLevel.intValue()) {
            Log.e(TAG, message);
        }
    }
}
