/*
 * Calls the static entry points of AnalyticsPlugin and BillingPlugin with JSON strings, as Unity
 * would, and checks the log under four tags: "Unity" for UnitySendMessage replies,
 * "FirebaseAnalytics" for events, "StoreService" for buys and "UnityPlugin" for the plugins'
 * errors. setUp resets the static state that the tests share.
 */
package com.miroria.base.unity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.miroria.base.analytics.unity.AnalyticsPlugin;
import com.miroria.base.billing.unity.BillingPlugin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsPlugin.AnalyticsInit("{\"logs\":true}");
        // The product map is static and survives between tests; it is emptied so that
        // EasyStoreLoad starts with no products.
        final Field products = BillingPlugin.class.getDeclaredField("sProducts");
        products.setAccessible(true);
        ((Map<?, ?>) products.get(null)).clear();
        // Drops what setUp's own calls logged.
        ShadowLog.clear();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void analyticsInitTurnsLoggingOnOrOffOnlyWhenLogsIsGiven() {
        AnalyticsPlugin.AnalyticsInit("{\"logs\":false}");
        AnalyticsPlugin.AnalyticsInit("{}");
        AnalyticsPlugin.AnalyticsInit("not json");
        assertEquals(0, logs("UnityPlugin").size());
        AnalyticsPlugin.AnalyticsInit("{\"logs\":true}");
        AnalyticsPlugin.AnalyticsInit("not json");
        assertEquals(asList("couldn't parse init params: not json"), logs("UnityPlugin"));
    }

    @Test
    public void sendEventReachesOnlyTheServicesOfTheMask() {
        AnalyticsPlugin.AnalyticsSendEvent(1, "level_up", "{\"level\":3}");
        AnalyticsPlugin.AnalyticsSendEvent(0, "none", "{}");
        AnalyticsPlugin.AnalyticsSendEvent(2, "none", "{}");
        AnalyticsPlugin.AnalyticsSendEvent(3, "bad_params", "{oops");
        assertEquals(asList("level_up Bundle[{level=3}]", "bad_params Bundle[{}]"), logs("FirebaseAnalytics"));
        assertEquals(asList("couldn't parse event params: {oops"), logs("UnityPlugin"));
    }

    @Test
    public void storeInitAnswersUnity() {
        BillingPlugin.EasyStoreInit("{}");
        assertEquals(asList("UnityBillingPlugin.OnInit {\"success\":true}"), logs("Unity"));
    }

    @Test
    public void addProductsKeepsIdToType() {
        BillingPlugin.EasyStoreAddProducts("{\"products\":{\"coins\":\"consumable\",\"vip\":\"subscription\"}}");
        // The expected JSON lists vip before coins, unlike the input, so it rests on the plugin's
        // iteration order.
        assertEquals(asList("UnityBillingPlugin.OnAddProducts {\"products\":{\"vip\":\"subscription\",\"coins\":\"consumable\"}}"),
                logs("Unity"));
    }

    @Test
    public void loadAsksTheStoreOnlyOnceProductsAreAdded() {
        BillingPlugin.EasyStoreLoad("{}");
        BillingPlugin.EasyStoreAddProducts("{\"products\":{\"coins\":\"consumable\"}}");
        BillingPlugin.EasyStoreLoad("{}");
        // Index 1 is the OnAddProducts reply; the second load lists no purchases because
        // StoreService owns nothing.
        assertEquals("UnityBillingPlugin.OnLoad {\"success\":false,\"error\":\"no products added\"}", logs("Unity").get(0));
        assertEquals("UnityBillingPlugin.OnLoad {\"purchases\":[],\"success\":true}", logs("Unity").get(2));
    }

    @Test
    public void purchaseScreenIsAnAnalyticsEvent() {
        BillingPlugin.EasyStorePurchaseScreen("{\"from\":\"shop\"}");
        assertEquals(asList("purchase_screen Bundle[{from=shop}]"), logs("FirebaseAnalytics"));
    }

    @Test
    public void buyOnTheUnityActivityEndsUnpaid() {
        BillingPlugin.EasyStoreBuy("{\"productId\":\"coins\"}");
        BillingPlugin.EasyStoreBuy("no json");
        assertEquals(asList("UnityBillingPlugin.OnBuy {\"productId\":\"coins\",\"success\":false}",
                "UnityBillingPlugin.OnBuy {\"productId\":\"\",\"success\":false}"), logs("Unity"));
        // StoreService.buy returns false, so OnBuy reports failure; the type is null as coins was
        // never added in this test, and "no json" gives productId "".
        assertEquals("buy coins (null) on " + UnityPlayer.currentActivity + ": unpaid", logs("StoreService").get(0));
        assertEquals(asList("couldn't parse buy params: no json"), logs("UnityPlugin"));
    }

    @Test
    public void consumeFindsNothingToConsume() {
        BillingPlugin.EasyStoreConsume("{\"productId\":\"coins\"}");
        // StoreService.consume returns false, so OnConsume reports failure.
        assertEquals(asList("UnityBillingPlugin.OnConsume {\"productId\":\"coins\",\"success\":false}"), logs("Unity"));
    }
}
