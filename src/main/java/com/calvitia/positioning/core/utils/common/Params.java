package com.calvitia.positioning.core.utils.common;

import android.content.Context;

import com.calvitia.positioning.R;

/** The server base URLs and the user id that the SDK's requests use. */
public class Params {

    /**
     * When set, this JVM system property replaces the string resource calvitia_api_url.
     */
    public static final String API_URL_PROPERTY = "calvitia.api.url";

    public static String analyticsUrl;
    public static String calibrationUrl;
    public static String posDataUrl;
    public static String fileDataUrl;
    public static String userId;

    /**
     * All four bases come from the one api URL, which must end with "/".
     */
    public static void initialize(Context context) {
        final String apiUrl = getApiUrl(context);
        analyticsUrl = apiUrl;
        calibrationUrl = apiUrl;
        posDataUrl = apiUrl;
        fileDataUrl = apiUrl;
    }

    /**
     * 0 (production) while the app's own api URL is in use; 1 (testing) when the system property
     * points the SDK at another server.
     */
    public static int getEnvironment(Context context) {
        return getApiUrl(context).equals(context.getString(R.string.calvitia_api_url)) ? 0 : 1;
    }

    private static String getApiUrl(Context context) {
        final String override = System.getProperty(API_URL_PROPERTY);
        if (override != null && !override.isEmpty()) {
            return override;
        }
        return context.getString(R.string.calvitia_api_url);
    }
}
