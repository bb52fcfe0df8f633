/*
 * Unity-callable static entry points for analytics. AnalyticsInit reads the "logs" flag from its
 * params and switches UnityLogger between full and no output. AnalyticsSendEvent turns a bitmask
 * into service names through Constants.SERVICES, then logs the event to Firebase Analytics with
 * the Unity activity for each selected name equal to "firebase".
 */
package com.miroria.base.analytics.unity;

import com.miroria.base.unity.UnityLogger;
import com.miroria.base.unity.UnityParams;
import com.miroria.base.unity.UnityReflection;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public final class AnalyticsPlugin {

  private AnalyticsPlugin() {
  }

  public static void AnalyticsInit(String params) {
    final UnityParams p = UnityParams.parse(params, "couldn't parse init params");

    if (p.has(Constants.LOGS)) {
      // An absent "logs" key leaves the current level unchanged.
      UnityLogger.setLogLevel(p.getBoolean(Constants.LOGS)? Level.ALL: Level.OFF);
    }
  }

  public static void AnalyticsSendEvent(int serviceMask, String eventName, String eventParams) {
    AnalyticsSendEvent(serviceMask, eventName, UnityParams.parse(eventParams, "couldn't parse event params"));
  }

  /**
   * Sends the event with its params to each service that getServices names.
   */
  public static void AnalyticsSendEvent(int serviceMask, String eventName, UnityParams eventParams) {
    for (String service: getServices(serviceMask)) {
      if (Constants.FIREBASE.equals(service)) {
        FirebaseAnalytics.getInstance(UnityReflection.getUnityActivity()).logEvent(eventName, eventParams.toBundle());
      }
    }
  }

  private static Set<String> getServices(int serviceMask) {
    final Set<String> services = new HashSet<String>();
    // A zero or negative mask selects nothing, so no event is sent.
    if (serviceMask <= 0) {
      return services;
    }
    for (Map.Entry<Integer, String> service: Constants.SERVICES.entrySet()) {
      // A key is selected only if all its bits are in the mask: mask 3 picks key 1 because 1 & 3
      // == 1, while mask 2 does not.
      if ((service.getKey() & serviceMask) == service.getKey()) {
        services.add(service.getValue());
      }
    }
    return services;
  }

}
