/*
 * Builds the query for each config-server call and hands it to ConnectionManager.get, whose Single
 * gives the answer body. Every query carries partner, version, old_user and request, and sendAdid
 * adds adid.
 */
package com.miroria.base.config.web;

import android.content.Context;

import com.miroria.base.config.ConfigSettings;
import com.miroria.base.web.ConnectionManager;
import com.miroria.base.web.HostUtils;

import io.reactivex.Single;

import java.util.HashMap;

/**
 * The config server's requests, all one GET that says what is asked.
 */
public class ConfigRequestManager {

    private final String mPartner;
    private final ConnectionManager mConnectionManager;
    private final ConfigSettings mSettings;

    public ConfigRequestManager(Context context, ConnectionManager connectionManager, ConfigSettings settings) {
        // The partner is read once here, while version and old_user are read at each call, so
        // setOldUser counts from the next request on.
        mPartner = HostUtils.getPartnerName(context);
        mConnectionManager = connectionManager;
        mSettings = settings;
    }

    // request: "config" or "cross_promo".
    public Single<String> request(String request) {
        return mConnectionManager.get(params(request));
    }

    public Single<String> sendAdid(String adid) {
        final HashMap<String, String> params = params("adid");
        params.put("adid", adid);
        return mConnectionManager.get(params);
    }

    private HashMap<String, String> params(String request) {
        // A HashMap, so the query follows its iteration order, not insertion order: ConfigTest
        // expects request=config&partner=default&old_user=false&version=1.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("partner", mPartner);
        params.put("version", String.valueOf(mSettings.getVersionCode()));
        params.put("old_user", String.valueOf(mSettings.isOldUser()));
        params.put("request", request);
        return params;
    }
}
