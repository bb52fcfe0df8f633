/*
 * Looks up string resources by name when called; getIdentifier gives 0 for a missing name, and
 * Context.getString then throws Resources.NotFoundException.
 */
package com.miroria.base.web;

import android.content.Context;

/**
 * Read from string resources by name.
 */
public final class HostUtils {

    private HostUtils() {
    }

    public static String getPartnerName(Context context) {
        return getString(context, "partner_name");
    }

    public static String getBaseUrl(Context context) {
        return getString(context, "config_base_url");
    }

    private static String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
