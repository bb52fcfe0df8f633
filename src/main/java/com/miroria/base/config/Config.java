/*
 * Keeps one app-wide instance that serves a JSON config and a cross-promo config to callers as
 * typed Observables, and refreshes the config from a server. Construction stores a bundled default
 * when the stored config is empty. It then waits for consent before requesting the config,
 * watching activity starts for new sessions and watching network availability. Each of these may
 * call requestConfigUpdate, which throttles attempts and skips them once one has succeeded in the
 * current session. Callers register Gson deserializers through asConfigObservable or
 * asCrossPromoConfigObservable, which share one adapter map and one Gson. After a server config is
 * saved, the stored config's top-level values are copied into Firebase Remote Config defaults.
 */
package com.miroria.base.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.miroria.base.config.web.ConfigRequestManager;
import com.miroria.base.consent.Consent;
import com.miroria.base.web.ConnectionManager;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    /**
     * Minimum gap in milliseconds between two config request attempts, measured with
     * SystemClock.elapsedRealtime.
     */
    private static final int CONFIG_REQUEST_TIME_THRESHOLD = 10 * 1000;

    /**
     * Volatile so that the double-checked locking in init publishes a fully built instance to
     * other threads.
     */
    private static volatile Config sInstance;

    private static final Consumer<Throwable> LOG_ERROR = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
            Log.e("Config", "config request failed", throwable);
        }
    };

    private final Context mContext;

    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private final ConfigSettings mSettings;
    private final ConnectionManager mConnectionManager;
    private final ConfigRequestManager mRequestManager;
    private final ConfigDefault mConfigDefault;
    /**
     * Deserializers by target type, shared by both config streams and guarded by the map's own
     * monitor.
     */
    private final HashMap<Type, JsonDeserializer> mConfigAdapters = new HashMap<Type, JsonDeserializer>();
    private boolean mAdidSent;
    private Disposable mConfigRequestDisposable;
    /**
     * Set when a config request succeeds and cleared when the first activity of a new session
     * starts; while it is set, requestConfigUpdate does nothing.
     */
    private boolean mUpdatedOnSession;
    private long mLastConfigRequestTimestamp;
    private Gson mGson;
    private long mLastCrossPromoConfigRequestTimestamp;
    private Disposable mCrossPromoConfigDisposable;
    /**
     * Count of activities that are started but not yet stopped; a change from 0 to 1 marks a new
     * session.
     */
    private int mStartedActivities;

    private Config(Context context) {
        // Application context, which startSessionMonitoring later casts to Application.
        mContext = context.getApplicationContext();
        mSettings = new ConfigSettings(context);
        mConnectionManager = new ConnectionManager(context, "modules");
        mRequestManager = new ConfigRequestManager(context, mConnectionManager, mSettings);
        mConfigDefault = new ConfigDefault(context, mSettings);
        // Runs last, so all final fields are assigned before the streams it subscribes to can call
        // back.
        postInit(context);
    }

    /**
     * Returns null until init has run.
     */
    public static Config getInstance() {
        return sInstance;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance.
     */
    public static Config init(Context context) {
        if (sInstance == null) {
            synchronized (Config.class) {
                if (sInstance == null) {
                    sInstance = new Config(context);
                }
            }
        }

        return sInstance;
    }

    private void postInit(Context context) {
        ensureDefaultConfig();
        // Everything except the default config waits for the first consent value of 101 or more.
        // take(1) then ends the stream, so the setup in doOnComplete runs once.
        mCompositeDisposable.add(Consent.asConsentObservable()
                .filter(new Predicate<Integer>() {
                    @Override
                    public boolean test(Integer consent) throws Exception {
                        return consent >= 101;
                    }
                })
                .take(1)
                .ignoreElements()
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        // A stored server config for the current version skips the immediate
                        // request; session starts and network events can still trigger one later.
                        if (!mSettings.hasServerConfigForCurrentVersion()) {
                            requestConfigUpdate();
                        }
                        subscribeOnConfigUpdate();
                        startLifecycleMonitoring();
                        startConnectivityMonitoring();
                    }
                })
                .subscribe());
    }

    private void ensureDefaultConfig() {
        // Waits for the first empty stored config and loads the bundled default for it. Any error
        // is dropped, including the one singleOrError raises when the stream ends without an empty
        // value.
        mSettings.asConfigObservable()
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) throws Exception {
                        return TextUtils.isEmpty(s);
                    }
                })
                .take(1)
                .singleOrError()

                .flatMapCompletable(new Function<String, CompletableSource>() {
                    @Override
                    public CompletableSource apply(String payload)  {
                        return mConfigDefault.ensureDefaultConfig();
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                })
                .onErrorComplete()

                .subscribe();
    }

    private void requestConfigUpdate() {
        // Runs only if no request has succeeded this session and at least 10 s have passed since
        // the last attempt. An attempt at 5000 ms followed by a network event at 12000 ms gives a
        // gap of 7000, so nothing is sent.
        if (!mUpdatedOnSession && (SystemClock.elapsedRealtime() - mLastConfigRequestTimestamp) >= CONFIG_REQUEST_TIME_THRESHOLD) {
            if (mConfigRequestDisposable != null) {
                // A request still in flight is dropped, so only the newest one can save an answer.
                mConfigRequestDisposable.dispose();
                mConfigRequestDisposable = null;
            }
            // Stamped before the answer arrives, so a failed attempt also delays the next one by
            // the threshold.
            mLastConfigRequestTimestamp = SystemClock.elapsedRealtime();
            mConfigRequestDisposable = mRequestManager.request("config")
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String config) {
                            mUpdatedOnSession = true;
                            // onConfigUpdate reads the config back from mSettings, so it must run
                            // after the save.
                            mSettings.saveServerConfig(config);
                            onConfigUpdate();
                        }
                    }, LOG_ERROR);
            mCompositeDisposable.add(mConfigRequestDisposable);
        }
    }

    private void subscribeOnConfigUpdate() {
        // ignoreElements discards every emitted config, so onConfigUpdate runs only when the
        // settings stream completes.
        mCompositeDisposable.add(mSettings.asConfigObservable()
                .ignoreElements()
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        onConfigUpdate();
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                })
                .subscribe());
    }

    public void sendCrossPromoConfigRequest() {
        // Starts a new request only when none exists or the last one is disposed, so repeated
        // calls do not stack requests; no session flag or time gap applies here.
        if (mCrossPromoConfigDisposable == null || mCrossPromoConfigDisposable.isDisposed()) {
            mLastCrossPromoConfigRequestTimestamp = SystemClock.elapsedRealtime();
            mCrossPromoConfigDisposable = mRequestManager.request("cross_promo")
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String crossPromoConfig) {
                            mSettings.saveCrossPromoConfig(crossPromoConfig);
                        }
                    }, LOG_ERROR);
            mCompositeDisposable.add(mCrossPromoConfigDisposable);
        }
    }

    private void startLifecycleMonitoring() {
        startSessionMonitoring();
    }

    private void startSessionMonitoring() {
        ((Application) mContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment tests the old count, so only the first start after all
                // activities have stopped opens a session. For example, returning from the
                // background with a count of 0 resets the flag and requests a config.
                if (mStartedActivities++ == 0) {
                    mUpdatedOnSession = false;
                    requestConfigUpdate();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // When moving between activities, the new one starts before the old one stops, so
                // the count stays above 0 and no new session begins.
                mStartedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void startConnectivityMonitoring() {
        final ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Fires for each network that becomes available; the session flag and the 10 s gap
                // in requestConfigUpdate limit the actual requests.
                requestConfigUpdate();
            }
        };
        // registerDefaultNetworkCallback exists from API 24; older versions register for any
        // network with a default NetworkRequest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            manager.registerDefaultNetworkCallback(callback);
        } else {
            manager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
        }
    }

    public <T> Observable<T> asConfigObservable(final Type type, JsonDeserializer<T> adapter) {
        // Registering rebuilds the shared Gson before subscription, so the type can be parsed from
        // the first emission.
        updateConfigAdaptersList(type, adapter);
        return mSettings.asConfigObservable()
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) throws Exception {
                        // Empty strings are skipped rather than parsed.
                        return !TextUtils.isEmpty(s);
                    }
                })
                .flatMap(new Function<String, Observable<T>>() {
                    @Override
                    public Observable<T> apply(String source) {
                        // Read at parse time, so adapters registered later for other types also
                        // apply. A parse failure reaches the subscriber as onError.
                        final Gson gsonInstance = mGson;
                        if (gsonInstance == null) {
                            throw new IllegalStateException("No Gson instance");
                        }
                        return Observable.just(gsonInstance.<T>fromJson(source, type));
                    }
                })
                .doOnNext(new Consumer<T>() {
                    @Override
                    public void accept(T config) throws Exception {
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {

                    }
                });
    }

    @Deprecated
    public void saveConfig(String rawData) {
        try {
            // Parsing only checks that the text is a JSON object; text that fails is dropped
            // without saving.
            new JSONObject(rawData);
        } catch (JSONException e) {

            return;
        }

        mSettings.saveConfig(rawData);
    }

    private void updateConfigAdaptersList(Type type, JsonDeserializer adapter) {
        synchronized (mConfigAdapters) {
            // A second registration for the same type replaces the earlier adapter.
            mConfigAdapters.put(type, adapter);

            // A built Gson cannot take new adapters, so every stored adapter is registered into a
            // fresh builder on each change.
            GsonBuilder builder = new GsonBuilder();

            for (Type key : mConfigAdapters.keySet()) {
                builder.registerTypeAdapter(key, mConfigAdapters.get(key));
            }

            mGson = builder.create();
        }
    }

    public void onConfigUpdate() {
        syncFirebaseRemoteConfig();
    }

    public void syncFirebaseRemoteConfig() {
        try {
            // blockingFirst blocks the calling thread until the settings stream emits. Text that
            // is not a JSON object, including an empty string, leaves the Remote Config defaults
            // unchanged.
            final JSONObject config = new JSONObject(mSettings.asConfigObservable().blockingFirst());
            final HashMap<String, Object> defaults = new HashMap<String, Object>();
            // Only top-level keys are copied, and each value goes in as org.json returns it.
            for (Iterator<String> keys = config.keys(); keys.hasNext();) {
                final String key = keys.next();
                defaults.put(key, config.get(key));
            }
            FirebaseRemoteConfig.getInstance().setDefaults(defaults);
        } catch (JSONException e) {

        }
    }

    public void sendAdidRequest() {
        // The flag is set only when the server answers, so a failed send is retried on the next
        // call.
        if (mAdidSent) {
            return;
        }
        final String adid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mCompositeDisposable.add(mRequestManager.sendAdid(adid)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String answer) {
                        mAdidSent = true;
                    }
                }, LOG_ERROR));
    }

    public <T> Observable<T> asCrossPromoConfigObservable(final Type type, JsonDeserializer<T> adapter) {
        updateConfigAdaptersList(type, adapter);
        // Same pipeline as asConfigObservable, applied to the cross-promo stream and sharing its
        // adapter map and Gson.
        return mSettings.asCrossPromoConfigObservable()
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) throws Exception {
                        return !TextUtils.isEmpty(s);
                    }
                })
                .flatMap(new Function<String, ObservableSource<T>>() {
                    @Override
                    public ObservableSource<T> apply(String source) {
                        final Gson gsonInstance = mGson;
                        if (gsonInstance == null) {
                            throw new IllegalStateException("No Gson instance");
                        }
                        return Observable.just(gsonInstance.<T>fromJson(source, type));
                    }
                })
                .doOnNext(new Consumer<T>() {
                    @Override
                    public void accept(T crossPromoConfig) {

                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {

                    }
                });
    }

    public void setOldUser(boolean oldUser) {
        mSettings.setOldUser(oldUser);
    }

}
