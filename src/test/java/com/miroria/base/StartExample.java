/*
 * Runs the flow once under Robolectric against a local ConfigServer: it writes configs for partner
 * "default", starts Config, grants consent, opens a new session so the config is requested, then
 * prints the parsed config and cross-promo config, the Unity plugins' log output and the queries
 * the server got. It asserts nothing, so it fails only if a call throws.
 */
package com.miroria.base;

import android.app.Activity;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.miroria.base.analytics.unity.AnalyticsPlugin;
import com.miroria.base.billing.unity.BillingPlugin;
import com.miroria.base.config.Config;
import com.miroria.base.consent.Consent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import server.ConfigServer;

/**
 * The start: does the app's and Unity's part, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        File folder = Files.createTempDirectory("configs").toFile();
        // The server looks files up under the partner name, which ConfigTest's expected query
        // shows to be "default".
        new File(folder, "default").mkdir();
        Files.write(new File(folder, "default/config.json").toPath(), "{\"theme\":\"dark\",\"lives\":3}".getBytes());
        Files.write(new File(folder, "default/cross_promo.json").toPath(), "{\"games\":[\"puzzle\"]}".getBytes());
        ConfigServer server = new ConfigServer(folder, ConfigServer.PORT);
        // Read by UnityReflection.getUnityActivity, which would otherwise return null.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        Config config = Config.init(RuntimeEnvironment.getApplication());
        // Per ConfigTest, 101 lets the config request go while 100 does not.
        Consent.setConsent(101);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // A new session asks again, the throttle being past.
        Robolectric.buildActivity(Activity.class).setup();
        // The request runs on Schedulers.io(), so this fixed wait has to cover its round trip
        // before the config is read.
        Thread.sleep(1000);
        JsonDeserializer<JsonObject> adapter = (json, type, context) -> json.getAsJsonObject();
        System.out.println("config: " + config.asConfigObservable(JsonObject.class, adapter).blockingFirst());
        config.sendCrossPromoConfigRequest();
        Thread.sleep(1000);
        System.out.println("cross-promo: " + config.asCrossPromoConfigObservable(JsonObject.class, adapter).blockingFirst());

        // The stand-ins log the events and the messages to Unity.
        ShadowLog.stream = System.out;
        AnalyticsPlugin.AnalyticsInit("{\"logs\":true}");
        AnalyticsPlugin.AnalyticsSendEvent(1, "level_up", "{\"level\":2}");
        BillingPlugin.EasyStoreInit("{}");
        // Products must be added before EasyStoreLoad, or OnLoad reports "no products added", as
        // UnityPluginsTest shows.
        BillingPlugin.EasyStoreAddProducts("{\"products\":{\"coins\":\"consumable\"}}");
        BillingPlugin.EasyStoreLoad("{}");
        BillingPlugin.EasyStorePurchaseScreen("{\"from\":\"shop\"}");
        BillingPlugin.EasyStoreBuy("{\"productId\":\"coins\"}");
        BillingPlugin.EasyStoreConsume("{\"productId\":\"coins\"}");
        System.out.println("config server got: " + server.getRequests());
        server.stop();
    }
}
