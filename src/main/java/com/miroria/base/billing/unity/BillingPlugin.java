/*
 * Unity bridge for in-app purchases, built on one shared StoreService and a static map from added
 * product id to a string value that the store receives on buy. Products must be added with
 * EasyStoreAddProducts before EasyStoreLoad can query owned purchases. EasyStoreBuy looks up the
 * product's value in that map. EasyStorePurchaseScreen only forwards its params as an analytics
 * event and sends no reply to Unity.
 */
package com.miroria.base.billing.unity;

import com.miroria.base.analytics.unity.AnalyticsPlugin;
import com.miroria.base.unity.UnityParams;
import com.miroria.base.unity.UnityReflection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import store.StoreService;

/**
 * Static entry points that take their arguments as a single params string parsed with UnityParams.
 * Each result goes back to Unity as a JSON object, through UnitySendMessage to UNITY_OBJECT.
 */
public class BillingPlugin {

    private static String UNITY_OBJECT = "UnityBillingPlugin";

    private static final String PRODUCT_ID = "productId";

    private static final StoreService sStore = new StoreService();

    /**
     * Grows across calls and is never cleared here; a repeated id keeps the latest value.
     */
    private static final HashMap<String, String> sProducts = new HashMap<String, String>();

    public static void EasyStoreInit(String params) {
        // Parsed only to validate the params string; its contents are not used.
        UnityParams.parse(params, "couldn't parse init params");
        sendResult("OnInit", "success", sStore.connect());
    }

    /**
     * Answers with success false, asking the store nothing, while no products are added.
     */
    public static void EasyStoreLoad(String params) {
        UnityParams.parse(params, "couldn't parse load params");
        if (sProducts.isEmpty()) {
            sendResult("OnLoad", "success", false, "error", "no products added");
            return;
        }
        final List<String> purchases = sStore.getOwnedPurchases(sProducts.keySet());
        sendResult("OnLoad", "success", true, "purchases", purchases);
    }

    public static void EasyStoreAddProducts(String params) {
        sProducts.putAll(parseProducts(UnityParams.parse(params, "couldn't parse products params")));
        // Replies with the whole accumulated map, not only the ids added by this call.
        sendResult("OnAddProducts", "products", sProducts);
    }

    public static void EasyStorePurchaseScreen(String params) {
        // Integer.MAX_VALUE has every bit a positive key can have, so the event goes to each
        // service in the analytics table.
        AnalyticsPlugin.AnalyticsSendEvent(Integer.MAX_VALUE, "purchase_screen",
                UnityParams.parse(params, "couldn't parse purchase screen params"));
    }

    public static void EasyStoreBuy(String params) {
        final String productId = UnityParams.parse(params, "couldn't parse buy params").getString(PRODUCT_ID);
        // An id that was never added passes null as the third argument.
        final boolean paid = sStore.buy(UnityReflection.getUnityActivity(), productId, sProducts.get(productId));
        sendResult("OnBuy", PRODUCT_ID, productId, "success", paid);
    }

    public static void EasyStoreConsume(String params) {
        final String productId = UnityParams.parse(params, "couldn't parse consume params").getString(PRODUCT_ID);
        sendResult("OnConsume", PRODUCT_ID, productId, "success", sStore.consume(productId));
    }

    private static HashMap<String, String> parseProducts(UnityParams params) {
        final HashMap<String, String> result = new HashMap<String, String>();
        // Expects a nested "products" object whose keys are ids and whose values are read as
        // strings.
        final UnityParams products = params.getParams("products");
        for (Iterator<String> ids = products.keys(); ids.hasNext();) {
            final String id = ids.next();
            result.put(id, products.getString(id));
        }
        return result;
    }

    // Keys and values in turn.
    private static void sendResult(String method, Object... keysAndValues) {
        final HashMap<String, Object> result = new HashMap<String, Object>();
        // Even indexes must be String keys and the count must be even, or the cast or
        // keysAndValues[i + 1] throws. For example, ("OnBuy", "productId", "a", "success", true)
        // becomes {"productId":"a","success":true}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        UnityReflection.sendMessage(UNITY_OBJECT, method, new JSONObject(result).toString());
    }

}
