package com.calvitia.positioning.core.utils.common;

import android.content.Context;

import com.calvitia.positioning.R;

import okhttp3.Request;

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

    /**
     * While the system property is set, the request goes to its server: the base URL a service's
     * code names is replaced by the property's. Otherwise, or for another base, it is unchanged.
     */
    public static Request redirected(Request request, String base) {
        final String override = System.getProperty(API_URL_PROPERTY);
        final String url = request.url().toString();
        if (override == null || override.isEmpty() || !url.startsWith(base)) {
            return request;
        }
        return request.newBuilder().url(override.replaceAll("/+$", "") + url.substring(base.length())).build();
    }

    private static String getApiUrl(Context context) {
        final String override = System.getProperty(API_URL_PROPERTY);
        if (override != null && !override.isEmpty()) {
            return override;
        }
        return context.getString(R.string.calvitia_api_url);
    }
}
