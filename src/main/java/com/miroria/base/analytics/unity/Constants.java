/*
 * Holds the table from analytics service bit to service name, and the params key for the logging
 * flag.
 */
package com.miroria.base.analytics.unity;

import android.util.ArrayMap;

final class Constants {

  private Constants() {
  }

  static final ArrayMap<Integer, String> SERVICES = new ArrayMap<Integer, String>();

  static final String FIREBASE = "firebase";

  static {
    SERVICES.put(1, FIREBASE);
  }

  static final String LOGS = "logs";

}
