/*
 * Fetches the property list by posting a JSON request to Params.posDataUrl, bypassing the HTTP
 * cache, and parses the reply with Gson. requestPropertyList follows redirects itself by recursing
 * on the Location header, and retries once on a socket timeout by starting again from
 * fetchPropertyList. Other failures caught here return null. The retry budget is an instance
 * field, so it is shared by all calls on the same object and is never reset.
 */
package com.calvitia.positioning.core.network.gets;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.calvitia.positioning.core.errors.CalvitiaServerException;
import com.calvitia.positioning.core.models.Requests.PropertyListRequest;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.common.Params;

import java.net.SocketTimeoutException;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GetPropertyListSync {

    /**
     * Decremented on each timeout retry and never refilled, so one instance retries at most once
     * over its lifetime.
     */
    private int retriesLeft = 1;

    public PropertyList.Response fetchPropertyList(PropertyListRequest request) {
        String url = Params.posDataUrl + "MapData/PropertyList/";
        return requestPropertyList(url, request);
    }

    private PropertyList.Response requestPropertyList(String url, PropertyListRequest request) {
        String json = new Gson().toJson(request);
        RequestBody body = RequestBody.create(WebApiClient.MediaTypes.JSON, json);
        // FORCE_NETWORK makes the client skip any cached reply and always go to the server.
        Request httpRequest = new Request.Builder().url(url)
                .cacheControl(CacheControl.FORCE_NETWORK).post(body).build();
        WebApiClient webApiClient = WebApiClient.getInstance();

        try (Response response = webApiClient.getOkHttpClient().newCall(httpRequest).execute()) {
            // Reached only when the client has not followed the redirect itself. An empty Location
            // header falls through to the null return.
            if (response.isRedirect()) {
                String redirectUrl = response.header("Location");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    return requestPropertyList(redirectUrl, request);
                }
            } else if (response.isSuccessful()) {
                String responseBody = response.body().string();
                response.body().close();

                // Parse the response
                return new Gson().fromJson(responseBody, PropertyList.Response.class);
            } else {
                // The error body, or an empty string if there is none, goes into the exception
                // message along with the code, URL and request JSON.
                String responseBody = (response.body() != null? response.body().string() : "");
                throw new CalvitiaServerException("Unexpected HTTP Response code "
                        + response.code() + ", body=" + responseBody + ", when calling " + url + " with " + json);
            }

        } catch (SocketTimeoutException timeoutException) {
            // Retry fetching the property list
            if (retriesLeft > 0) {
                retriesLeft--;
                // The retry starts again from the fixed property-list URL, not from a redirect URL
                // that may have been the one that timed out.
                return fetchPropertyList(request);
            }

        } catch (Exception exception) {
            // Any other failure yields a null result
        }

        return null;
    }

}
