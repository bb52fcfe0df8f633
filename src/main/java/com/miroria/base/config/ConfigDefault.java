/*
 * Loads a bundled default config from the app's assets and stores it in ConfigSettings. The asset
 * name is the partner name from HostUtils, with "_tablet" appended when the is_tablet bool
 * resource is true. The constructor only logs an error if that asset is absent.
 * ensureDefaultConfig returns a Completable that, when subscribed, checks that the asset exists,
 * reads it as one string, turns its hex pairs into characters, Base64-decodes the result and saves
 * the decoded text with ConfigSettings.saveConfig.
 */
package com.miroria.base.config;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.miroria.base.web.HostUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

class ConfigDefault {
    private static final String CONFIG_FILE_TABLET_POSTFIX = "_tablet";
    private final Context mContext;
    private final ConfigSettings mSettings;
    private final String mDefaultConfigFilename;

    ConfigDefault(Context context, ConfigSettings settings) {
        mContext = context;
        mSettings = settings;
        String partner = HostUtils.getPartnerName(mContext);
        // is_tablet is looked up by name at runtime. If the app defines no such resource,
        // getIdentifier yields 0 and getBoolean throws Resources.NotFoundException, which fails
        // construction.
        if (isTablet(mContext)) {
            mDefaultConfigFilename = partner + CONFIG_FILE_TABLET_POSTFIX;
        } else {
            mDefaultConfigFilename = partner;
        }
        checkDefaultConfigExists();
    }

    private void checkDefaultConfigExists() {
            // Failures are only logged and construction continues.
            try {
                if (!isAssetsFileExists(mDefaultConfigFilename)) {
                    logPriorityError("Default config is missing");
                }
            } catch (Exception e) {
                logPriorityError("Default config check error");
            }
    }

    public Completable ensureDefaultConfig() {
                // The default config asset holds hex-encoded Base64 text
                return Single.just(mDefaultConfigFilename)
                        .filter(new Predicate<String>() {
                            @Override
                            public boolean test(String filename) {
                                // A missing asset or a failed listing empties the filter, and
                                // toSingle then errors with NoSuchElementException, so nothing is
                                // saved.
                                try {
                                    return isAssetsFileExists(filename);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        })
                        .toSingle()
                        .map(new Function<String, String>() {
                            @Override
                            public String apply(String source) {
                                try {
                                    return readFileFromAssets();
                                } catch (Exception e) {
                                    return null;
                                }
                            }
                        })
                        .map(new Function<String, String>() {
                            @Override
                            public String apply(String source) {
                                return hexToAscii(source);
                            }
                        })
                        .map(new Function<String, byte[]>() {
                            @Override
                            public byte[] apply(String source) throws Exception {
                                // Text that is not valid Base64 makes decode throw
                                // IllegalArgumentException, which ends the Completable with an
                                // error.
                                return Base64.decode(source, Base64.DEFAULT);
                            }
                        })
                        .map(new Function<byte[], String>() {
                            @Override
                            public String apply(byte[] source) throws Exception {
                                // Uses the platform default charset, which is UTF-8 on Android.
                                return new String(source);
                            }
                        })
                        .doOnSuccess(new Consumer<String>() {
                            @Override
                            public void accept(String source) {
                                // Reached only when every earlier step succeeded.
                                mSettings.saveConfig(source);
                            }
                        })
                        .ignoreElement();
    }

    private String readFileFromAssets() throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    mContext.getAssets().open(mDefaultConfigFilename)));

            StringBuilder sb = new StringBuilder();
            // readLine strips line terminators, so the lines are joined with no separator and hex
            // pairs stay aligned across line breaks.
            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }

            return sb.toString();
        } finally {
            // Runs on both success and failure; a failure while closing is ignored.
            closeQuietly(reader);
        }
    }

    /**
     * Input must have even length and contain only hex digits, or substring or parseInt throws.
     * For example, "4142" splits into "41" and "42", which become 65 and 66, giving "AB".
     */
    public String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }

        return output.toString();
    }

    /**
     * Lists the asset folder of the parent path and looks for an exact, case-sensitive name match.
     * "conf/a" lists "conf" and looks for "a", while a bare name lists the asset root "".
     */
    public boolean isAssetsFileExists(String filename) throws IOException {
        File file = new File(filename);
        String fileName = file.getName();
        String filePath = file.getParent() == null ? "" : file.getParent();
        String[] paths = mContext.getAssets().list(filePath);
        if (paths != null) {
            for (String path : paths) {
                if (path.equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            /* ignore */
        }
    }

    private static boolean isTablet(Context context) {
        Resources resources = context.getResources();
        return resources.getBoolean(resources.getIdentifier("is_tablet", "bool", context.getPackageName()));
    }

    private static void logPriorityError(final String text) {
        Log.e("ConfigDefault", text);
    }

}
