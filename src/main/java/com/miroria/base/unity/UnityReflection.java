/*
 * Looks UnityPlayer up by name at each call, so this code builds and runs without Unity on the
 * class path; every failure is logged and swallowed.
 */
package com.miroria.base.unity;

import android.app.Activity;

/**
 * Reaches Unity's UnityPlayer by reflection.
 */
public final class UnityReflection {

    private static final String UNITY_PLAYER = "com.unity3d.player.UnityPlayer";

    private UnityReflection() {
    }

    /**
     * UnityPlayer.currentActivity, or null, with an error logged, where Unity is absent.
     */
    public static Activity getUnityActivity() {
        try {
            // currentActivity is a static field, hence get(null); a value that isn't an Activity
            // throws ClassCastException, which is caught too and gives null.
            return (Activity) Class.forName(UNITY_PLAYER).getField("currentActivity").get(null);
        } catch (Exception e) {
            UnityLogger.e("couldn't get the Unity activity: " + e);
            return null;
        }
    }

    public static void sendMessage(String object, String method, String message) {
        try {
            Class.forName(UNITY_PLAYER).getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, object, method, message);
        } catch (Exception e) {
            UnityLogger.e("couldn't send a message to Unity: " + e);
        }
    }
}
