/*
 * Checks Config under Robolectric: what init stores, how saved configs are parsed and filtered,
 * when consent, the throttle, sessions and network callbacks let a request reach a local
 * ConfigServer, and the cross-promo, adid, old-user and Firebase sync paths. Each test gets a new
 * server on a temporary folder and starts at consent 0, and tearDown clears the Config singleton
 * by reflection. Requests run on background threads, so the tests poll or sleep.
 */
package com.miroria.base.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private static final JsonDeserializer<String> NAME = (json, type, context) -> json.getAsJsonObject().get("name").getAsString();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ConfigSettings mSettings = new ConfigSettings(mApp);
    private ConfigServer mServer;

    @Before
    public void setUp() throws Exception {
        // Consent is a static BehaviorSubject that keeps its last value across tests, so without
        // this a new Config would see the previous test's 101 at once.
        Consent.setConsent(0);
        // Bound to a fixed port, so each server has to be stopped in tearDown before the next test
        // binds it.
        mServer = new ConfigServer(mFolder.getRoot(), ConfigServer.PORT);
    }

    // Ends this test's config with its wait for consent, so that the next test starts without one.
    @After
    public void tearDown() throws Exception {
        mServer.stop();
        if (Config.getInstance() != null) {
            ((CompositeDisposable) field("mCompositeDisposable").get(Config.getInstance())).dispose();
        }
        // Static field, so getInstance is null again when the next test starts.
        field("sInstance").set(null, null);
    }

    /**
     * Private fields of Config, reached by name: renaming them breaks these tests only at run
     * time.
     */
    private static Field field(String name) throws Exception {
        final Field field = Config.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void serve(String file) throws Exception {
        new File(mFolder.getRoot(), "default").mkdirs();
        // ConfigServer serves folder/partner/request.json, so under partner "default" this file
        // answers request=config or request=cross_promo by its name.
        Files.write(new File(mFolder.getRoot(), "default/" + file).toPath(), "{\"name\":\"server\"}".getBytes());
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, then checks once more so that a timeout fails
        // the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private void awaitRequests(int count) throws Exception {
        await(() -> mServer.getRequests().size() >= count);
        // The extra 200 ms lets a late, unwanted request arrive, so the exact count catches one
        // too many.
        Thread.sleep(200);
        assertEquals(count, mServer.getRequests().size());
    }

    private String stored() {
        return mSettings.asConfigObservable().blockingFirst();
    }

    private void networkBack() {
        // Fires onAvailable, with a null network, on every callback registered with
        // ConnectivityManager, as if the network had come back.
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(mApp.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
    }

    @Test
    public void initStoresTheBundledDefaultOnlyOverNothing() {
        assertSame(Config.init(mApp), Config.getInstance());
        assertEquals("{}", stored());
        // The trailing newline tells this value from the bundled "{}", so the second init is seen
        // to keep it.
        mSettings.saveConfig("{}\n");
        Config.init(mApp);
        assertEquals("{}\n", stored());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void initOnATabletStoresTheTabletDefault() {
        Config.init(mApp);
        assertEquals("{}", stored());
    }

    @Test
    public void asConfigObservableParsesWithTheAdapter() {
        Config.init(mApp).saveConfig("{\"name\":\"shop\"}");
        assertEquals("shop", Config.getInstance().asConfigObservable(String.class, NAME).blockingFirst());
    }

    @Test
    public void saveConfigKeepsOnlyJsonObjects() {
        Config.init(mApp).saveConfig("{\"name\":\"a\"}");
        // Neither "[1]", an array, nor "oops" replaces the stored object.
        Config.getInstance().saveConfig("[1]");
        Config.getInstance().saveConfig("oops");
        assertEquals("{\"name\":\"a\"}", stored());
    }

    @Test
    public void consentOf101GetsTheServerConfig() throws Exception {
        serve("config.json");
        Config.init(mApp);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Consent.setConsent(100);
        // With consent 100 and the throttle past, no request goes within 300 ms; only 101 sends
        // one.
        Thread.sleep(300);
        assertEquals(0, mServer.getRequests().size());
        Consent.setConsent(101);
        await(() -> mSettings.hasServerConfigForCurrentVersion());
        assertEquals("{\"name\":\"server\"}", stored());
        // Its params come in the HashMap order of ConfigRequestManager; version=1 is the test
        // app's version code.
        assertEquals(Arrays.asList("request=config&partner=default&old_user=false&version=1"), mServer.getRequests());
    }

    @Test
    public void storedServerConfigOfThisVersionIsNotAskedAgain() throws Exception {
        // Marks the stored config as the server's for the current version code, which keeps Config
        // from asking even with consent given and the throttle past.
        mSettings.saveServerConfig("{}");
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
        // The first callback, before 10 s, sends nothing and the second sends one; the server
        // answers 404 as no config file exists yet.
        awaitRequests(1);
        // The server had no config: the default stays, and a later request may go.
        assertEquals("{}", stored());
        serve("config.json");
        // With no time passed since the first request, this callback must send nothing, since the
        // test ends at exactly three requests.
        networkBack();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        networkBack();
        await(() -> mSettings.hasServerConfigForCurrentVersion());
        // Updated in this session: no more until a new one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        networkBack();
        Robolectric.buildActivity(Activity.class).setup();
        // The third request comes from the new activity's session, and awaitRequests then checks
        // that no fourth follows.
        awaitRequests(3);
    }

    @Test
    public void crossPromoConfigIsRequestedAndRead() throws Exception {
        serve("cross_promo.json");
        // Consent is still 0 from setUp, yet this request goes, so it doesn't wait for consent.
        Config.init(mApp).sendCrossPromoConfigRequest();
        await(() -> !mSettings.asCrossPromoConfigObservable().blockingFirst().isEmpty());
        assertEquals("server", Config.getInstance().asCrossPromoConfigObservable(String.class, NAME).blockingFirst());
    }

    @Test
    public void adidIsSentOnce() throws Exception {
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Config.init(mApp).sendAdidRequest();
        awaitRequests(1);
        Config.getInstance().sendAdidRequest();
        Thread.sleep(300);
        assertEquals(1, mServer.getRequests().size());
        assertTrue(mServer.getRequests().get(0).contains("adid=device-1"));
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
        Config.init(mApp).saveConfig("{\"name\":\"synced\",\"level\":2}");
        // Each top-level key becomes a FirebaseRemoteConfig default; the number 2 reads back as
        // "2" because getString here uses String.valueOf.
        Config.getInstance().onConfigUpdate();
        assertEquals("synced", FirebaseRemoteConfig.getInstance().getString("name"));
        assertEquals("2", FirebaseRemoteConfig.getInstance().getString("level"));
    }

    @Test
    public void hexToAsciiTakesPairsOfHexDigits() {
        final ConfigDefault configDefault = new ConfigDefault(mApp, mSettings);
        assertEquals("Hi", configDefault.hexToAscii("4869"));
        // Digits are taken in pairs, so "4869" gives two characters, and the odd length of "486"
        // leaves the last pair short, which throws.
        assertThrows(StringIndexOutOfBoundsException.class, () -> configDefault.hexToAscii("486"));
    }
}
