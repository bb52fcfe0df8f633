package com.miroria.base.billing.unity;

import com.miroria.base.unity.UnityParams;
import com.miroria.base.unity.UnityReflection;

import java.util.HashMap;

/**
 * Static entry points that take their arguments as a single params string parsed with UnityParams.
 */
public class BillingPlugin {

    private static String UNITY_OBJECT = "UnityBillingPlugin";

    public static void EasyStoreInit(String params) {
    }

    public static void EasyStoreLoad(String params) {
    }

    public static void EasyStoreAddProducts(String params) {
    }

    public static void EasyStorePurchaseScreen(String params) {
    }

    public static void EasyStoreBuy(String params) {
        UnityParams.parse(params, "couldn't parse buy params");
        UnityReflection.getUnityActivity();
    }

    public static void EasyStoreConsume(String params) {
    }

    private static HashMap<String, String> parseProducts(UnityParams params) {
        final HashMap<String, String> result = new HashMap<String, String>();
        return result;
    }


}
