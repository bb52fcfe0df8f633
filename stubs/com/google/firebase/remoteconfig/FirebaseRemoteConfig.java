package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, which can't be had here: it keeps the defaults that it is
 * given and answers with them.
 */
public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private final Map<String, Object> mDefaults = new HashMap<String, Object>();

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        mDefaults.clear();
        mDefaults.putAll(defaults);
    }

    public synchronized String getString(String key) {
        return mDefaults.containsKey(key)? String.valueOf(mDefaults.get(key)): "";
    }
}
