package com.miroria.base.unity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.miroria.base.analytics.unity.AnalyticsPlugin;
import com.miroria.base.billing.unity.BillingPlugin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The Unity entry points, called as Unity calls them, with the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsPlugin.AnalyticsInit("{\"logs\":true}");
        final Field products = BillingPlugin.class.getDeclaredField("sProducts");
        products.setAccessible(true);
        ((Map<?, ?>) products.get(null)).clear();
        ShadowLog.clear();
    }

    static List<String> logs(String tag) {
        final List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void analyticsInitTurnsLoggingOnOrOffOnlyWhenLogsIsGiven() {
        AnalyticsPlugin.AnalyticsInit("{\"logs\":false}");
        AnalyticsPlugin.AnalyticsInit("{}");
        AnalyticsPlugin.AnalyticsInit("not json");
        assertEquals(0, logs("UnityPlugin").size());
        AnalyticsPlugin.AnalyticsInit("{\"logs\":true}");
        AnalyticsPlugin.AnalyticsInit("{}");
        AnalyticsPlugin.AnalyticsInit("not json");
        assertEquals(Arrays.asList("couldn't parse init params: not json"), logs("UnityPlugin"));
    }

    @Test
    public void sendEventReachesOnlyTheServicesOfTheMask() {
        AnalyticsPlugin.AnalyticsSendEvent(1, "level_up", "{\"level\":3}");
        AnalyticsPlugin.AnalyticsSendEvent(0, "none", "{}");
        AnalyticsPlugin.AnalyticsSendEvent(2, "none", "{}");
        AnalyticsPlugin.AnalyticsSendEvent(3, "bad_params", "{oops");
        assertEquals(Arrays.asList("level_up Bundle[{level=3}]", "bad_params Bundle[{}]"), logs("FirebaseAnalytics"));
        assertEquals(Arrays.asList("couldn't parse event params: {oops"), logs("UnityPlugin"));
    }

    @Test
    public void storeInitAnswersUnity() {
        BillingPlugin.EasyStoreInit("{}");
        assertEquals(Arrays.asList("UnityBillingPlugin.OnInit {\"success\":true}"), logs("Unity"));
    }

    @Test
    public void addProductsKeepsIdToType() {
        BillingPlugin.EasyStoreAddProducts("{\"products\":{\"coins\":\"consumable\"}}");
        BillingPlugin.EasyStoreAddProducts("{\"products\":{\"vip\":\"subscription\"}}");
        assertEquals("UnityBillingPlugin.OnAddProducts {\"products\":{\"vip\":\"subscription\",\"coins\":\"consumable\"}}",
                logs("Unity").get(1));
    }

    @Test
    public void loadAsksTheStoreOnlyOnceProductsAreAdded() {
        BillingPlugin.EasyStoreLoad("{}");
        BillingPlugin.EasyStoreAddProducts("{\"products\":{\"coins\":\"consumable\"}}");
        BillingPlugin.EasyStoreLoad("{}");
        assertEquals("UnityBillingPlugin.OnLoad {\"success\":false,\"error\":\"no products added\"}", logs("Unity").get(0));
        assertEquals("UnityBillingPlugin.OnLoad {\"purchases\":[],\"success\":true}", logs("Unity").get(2));
    }

    @Test
    public void purchaseScreenIsAnAnalyticsEvent() {
        BillingPlugin.EasyStorePurchaseScreen("{\"from\":\"shop\"}");
        assertEquals(Arrays.asList("purchase_screen Bundle[{from=shop}]"), logs("FirebaseAnalytics"));
    }

    @Test
    public void buyOnTheUnityActivityEndsUnpaid() {
        BillingPlugin.EasyStoreBuy("{\"productId\":\"coins\"}");
        BillingPlugin.EasyStoreBuy("no json");
        assertEquals(Arrays.asList("UnityBillingPlugin.OnBuy {\"productId\":\"coins\",\"success\":false}",
                "UnityBillingPlugin.OnBuy {\"productId\":\"\",\"success\":false}"), logs("Unity"));
        assertEquals("buy coins (null) on " + UnityPlayer.currentActivity + ": unpaid", logs("StoreService").get(0));
        assertEquals(Arrays.asList("couldn't parse buy params: no json"), logs("UnityPlugin"));
    }

    @Test
    public void consumeFindsNothingToConsume() {
        BillingPlugin.EasyStoreConsume("{\"productId\":\"coins\"}");
        assertEquals(Arrays.asList("UnityBillingPlugin.OnConsume {\"productId\":\"coins\",\"success\":false}"), logs("Unity"));
    }
}
