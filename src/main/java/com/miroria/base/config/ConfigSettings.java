/*
 * Keeps in one private SharedPreferences file the config JSON string, the cross-promo string, an
 * old-user flag and the app version code under which the config last came from the server.
 * saveConfig clears that version and saveServerConfig sets it, so hasServerConfigForCurrentVersion
 * can tell a server config for this build from a local one. The observables read the file when
 * subscribed, emit one string and complete.
 */
package com.miroria.base.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import io.reactivex.Observable;

import java.util.concurrent.Callable;

/**
 * The stored configs and flags, in SharedPreferences.
 */
public class ConfigSettings {

    private static final String KEY_CONFIG = "config";
    /**
     * Present only after saveServerConfig; its absence marks a config stored by saveConfig.
     */
    private static final String KEY_SERVER_CONFIG_VERSION = "server_config_version";
    private static final String KEY_CROSS_PROMO_CONFIG = "cross_promo_config";
    private static final String KEY_OLD_USER = "old_user";

    private final Context mContext;
    private final SharedPreferences mPreferences;

    public ConfigSettings(Context context) {
        mContext = context;
        // Instances made on the same app get the same preferences by this name, which is how
        // ConfigTest reads through its own instance what Config writes.
        mPreferences = context.getSharedPreferences("config_settings", Context.MODE_PRIVATE);
    }

    /**
     * Emits the stored config, "" when there is none, and completes.
     */
    public Observable<String> asConfigObservable() {
        return asStringObservable(KEY_CONFIG);
    }

    public Observable<String> asCrossPromoConfigObservable() {
        return asStringObservable(KEY_CROSS_PROMO_CONFIG);
    }

    /**
     * fromCallable reads at each subscription, not once, so a later subscriber sees the latest
     * save.
     */
    private Observable<String> asStringObservable(final String key) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                return mPreferences.getString(key, "");
            }
        });
    }

    public void saveConfig(String config) {
        mPreferences.edit().putString(KEY_CONFIG, config).remove(KEY_SERVER_CONFIG_VERSION).apply();
    }

    public void saveServerConfig(String config) {
        mPreferences.edit().putString(KEY_CONFIG, config).putInt(KEY_SERVER_CONFIG_VERSION, getVersionCode()).apply();
    }

    public void saveCrossPromoConfig(String config) {
        mPreferences.edit().putString(KEY_CROSS_PROMO_CONFIG, config).apply();
    }

    public boolean hasServerConfigForCurrentVersion() {
        // With nothing stored, -1 is compared, so the answer is false unless the version code is
        // -1; a config saved at version 5 gives false once the app is at 6.
        return mPreferences.getInt(KEY_SERVER_CONFIG_VERSION, -1) == getVersionCode();
    }

    public void setOldUser(boolean oldUser) {
        mPreferences.edit().putBoolean(KEY_OLD_USER, oldUser).apply();
    }

    public boolean isOldUser() {
        return mPreferences.getBoolean(KEY_OLD_USER, false);
    }

    public int getVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
