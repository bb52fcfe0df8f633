package com.miroria.base.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonDeserializer;
import com.miroria.base.consent.Consent;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import server.ConfigServer;

/**
 * Config as the app drives it, against the config server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private static final JsonDeserializer<String> NAME = (json, type, context) -> json.getAsJsonObject().get("name").getAsString();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private ConfigSettings mSettings;
    private ConfigServer mServer;

    @Before
    public void setUp() throws Exception {
        Consent.setConsent(0);
        mApp = RuntimeEnvironment.getApplication();
        mSettings = new ConfigSettings(mApp);
        mServer = new ConfigServer(mFolder.getRoot(), ConfigServer.PORT);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // Ends the consent wait of this test's config, and starts the next test without one.
        if (Config.getInstance() != null) {
            final Field disposable = Config.class.getDeclaredField("mCompositeDisposable");
            disposable.setAccessible(true);
            ((CompositeDisposable) disposable.get(Config.getInstance())).dispose();
        }
        final Field instance = Config.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void serve(String file, String content) throws Exception {
        new File(mFolder.getRoot(), "default").mkdirs();
        Files.write(new File(mFolder.getRoot(), "default/" + file).toPath(), content.getBytes("UTF-8"));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private void awaitRequests(int count) throws Exception {
        await(() -> mServer.getRequests().size() >= count);
        Thread.sleep(200);
        assertEquals(count, mServer.getRequests().size());
    }

    private void networkBack() {
        final ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
    }

    @Test
    public void initStoresTheBundledDefaultOnlyOverNothing() {
        final Config config = Config.init(mApp);
        assertSame(config, Config.getInstance());
        assertEquals("{}", mSettings.asConfigObservable().blockingFirst());
        mSettings.saveConfig("{\"name\":\"stored\"}");
        Config.init(mApp);
        assertEquals("{\"name\":\"stored\"}", mSettings.asConfigObservable().blockingFirst());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void initOnATabletStoresTheTabletDefault() {
        Config.init(mApp);
        assertEquals("{}", mSettings.asConfigObservable().blockingFirst());
    }

    @Test
    public void asConfigObservableParsesWithTheAdapter() {
        Config.init(mApp).saveConfig("{\"name\":\"shop\"}");
        assertEquals("shop", Config.getInstance().asConfigObservable(String.class, NAME).blockingFirst());
    }

    @Test
    public void saveConfigKeepsOnlyJsonObjects() {
        final Config config = Config.init(mApp);
        config.saveConfig("{\"name\":\"a\"}");
        config.saveConfig("[1]");
        config.saveConfig("oops");
        assertEquals("{\"name\":\"a\"}", mSettings.asConfigObservable().blockingFirst());
    }

    @Test
    public void consentOf101GetsTheServerConfig() throws Exception {
        serve("config.json", "{\"name\":\"server\"}");
        Config.init(mApp);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Consent.setConsent(100);
        Thread.sleep(300);
        assertEquals(0, mServer.getRequests().size());
        Consent.setConsent(101);
        await(() -> mSettings.hasServerConfigForCurrentVersion());
        assertEquals("{\"name\":\"server\"}", mSettings.asConfigObservable().blockingFirst());
        assertEquals(Arrays.asList("request=config&partner=default&old_user=false&version=1"), mServer.getRequests());
    }

    @Test
    public void storedServerConfigOfThisVersionIsNotAskedAgain() throws Exception {
        mSettings.saveServerConfig("{\"name\":\"server\"}");
        Config.init(mApp);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Consent.setConsent(101);
        Thread.sleep(300);
        assertEquals(0, mServer.getRequests().size());
    }

    @Test
    public void throttleFailuresSessionsAndNetworkDecideTheNextRequest() throws Exception {
        Config.init(mApp);
        Consent.setConsent(101);
        // Less than 10 s of uptime: throttled.
        networkBack();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        networkBack();
        awaitRequests(1);
        // The server had no config: the default stays, and a later request may go.
        assertEquals("{}", mSettings.asConfigObservable().blockingFirst());
        serve("config.json", "{\"name\":\"server\"}");
        networkBack();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        networkBack();
        await(() -> mSettings.hasServerConfigForCurrentVersion());
        // Updated in this session: no more until a new one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        networkBack();
        Robolectric.buildActivity(Activity.class).setup();
        awaitRequests(3);
    }

    @Test
    public void crossPromoConfigIsRequestedAndRead() throws Exception {
        serve("cross_promo.json", "{\"name\":\"promo\"}");
        Config.init(mApp).sendCrossPromoConfigRequest();
        await(() -> !mSettings.asCrossPromoConfigObservable().blockingFirst().isEmpty());
        assertEquals("promo", Config.getInstance().asCrossPromoConfigObservable(String.class, NAME).blockingFirst());
    }

    @Test
    public void adidIsSentOnce() throws Exception {
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        final Config config = Config.init(mApp);
        config.sendAdidRequest();
        awaitRequests(1);
        config.sendAdidRequest();
        Thread.sleep(300);
        assertEquals(Arrays.asList("device-1"), mServer.getAdids());
    }

    @Test
    public void oldUserFlagGoesWithEachRequest() throws Exception {
        Config.init(mApp).setOldUser(true);
        Config.getInstance().sendCrossPromoConfigRequest();
        awaitRequests(1);
        assertTrue(mServer.getRequests().get(0).contains("old_user=true"));
    }

    @Test
    public void configUpdateSyncsFirebaseRemoteConfig() {
        final Config config = Config.init(mApp);
        config.saveConfig("{\"name\":\"synced\",\"level\":2}");
        config.onConfigUpdate();
        assertEquals("synced", FirebaseRemoteConfig.getInstance().getString("name"));
        assertEquals("2", FirebaseRemoteConfig.getInstance().getString("level"));
    }

    @Test
    public void hexToAsciiTakesPairsOfHexDigits() {
        final ConfigDefault configDefault = new ConfigDefault(mApp, mSettings);
        assertEquals("Hi", configDefault.hexToAscii("4869"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> configDefault.hexToAscii("486"));
    }
}
