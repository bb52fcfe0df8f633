/*
 * Sends one HTTP GET per subscription to the HostUtils base URL plus the path, with the params as
 * query, and returns the whole body as a string. The blocking work runs inside fromCallable on
 * Schedulers.io(), so nothing happens before subscription, and IO failures, non-2xx codes
 * included, reach the subscriber as the Single's error.
 */
package com.miroria.base.web;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * HTTP GETs of one path under the base URL of HostUtils.
 */
public class ConnectionManager {

    private final String mUrl;

    public ConnectionManager(Context context, String path) {
        // Read once at construction; a base URL ending in "/" would give "//" before the path.
        mUrl = HostUtils.getBaseUrl(context) + "/" + path;
    }

    /**
     * The body of the answer, on Schedulers.io(), or an error on a non-2xx answer.
     */
    public Single<String> get(final Map<String, String> params) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws IOException {
                final StringBuilder url = new StringBuilder(mUrl);
                // The first param follows '?', the rest '&'; only values are encoded, so {a=1,
                // b="x y"}, iterated in that order, gives ?a=1&b=x+y, and empty params give the
                // bare URL.
                char separator = '?';
                for (Map.Entry<String, String> param : params.entrySet()) {
                    url.append(separator).append(param.getKey())
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    separator = '&';
                }
                final HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                try {
                    final int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    // The \A delimiter makes the whole stream one token; an empty body has none,
                    // hence "".
                    final Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    return body.hasNext()? body.next(): "";
                } finally {
                    connection.disconnect();
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
