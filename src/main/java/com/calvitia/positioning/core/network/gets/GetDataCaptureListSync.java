/*
 * Posts a data-capture list request as JSON and parses the reply into a DataCaptureInfo array,
 * blocking the calling thread. The host is Params.calibrationUrl unless the request carries a
 * custom host. Failures caught below, such as transport errors, non-success codes and unparsable
 * JSON, all end in a null return rather than an exception.
 */
package com.calvitia.positioning.core.network.gets;

import com.google.gson.Gson;
import com.calvitia.positioning.core.errors.CalvitiaServerException;
import com.calvitia.positioning.core.models.Requests.DataCaptureListRequest;
import com.calvitia.positioning.core.models.beans.DataCaptureInfo;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.common.Params;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GetDataCaptureListSync {
    private Gson gson = new Gson();

    /**
     * Sends a default-constructed request, so the host choice depends on what that default
     * carries.
     */
    public DataCaptureInfo[] postRequest() {
        return postRequest(new DataCaptureListRequest());
    }

    public DataCaptureInfo[] postRequest(DataCaptureListRequest request) {
        String hostUrl = Params.calibrationUrl;
        String customHostPath = request.getCustomHostUrl();
        if(customHostPath!=null){
            hostUrl = customHostPath;
        }
        // The host string must end with a slash, because the path is appended directly; this
        // applies to a custom host too.
        String url = hostUrl + "DataCapture/GetPackageList/";
        String json = gson.toJson(request);
        RequestBody body = RequestBody.create(WebApiClient.MediaTypes.JSON, json);
        Request httpRequest = new Request.Builder().url(url).post(body).build();
        String responseBody;
        Response response = null;
        try {
            response = WebApiClient.getInstance().getOkHttpClient().newCall(httpRequest).execute();
            if (response.isSuccessful()) {
                responseBody = response.body().string();
                response.body().close();
            } else {
                // Thrown only to reach the catch below, which turns it into a null result, so the
                // message is never seen by the caller.
                throw new CalvitiaServerException("Unexpected HTTP Response code "
                        + response.code() + " when calling " + url + " with " + json);
            }

            // An empty body also parses to null here.
            return gson.fromJson(responseBody, DataCaptureInfo[].class);

        } catch (Exception exception){
            return null;
        } finally {
            // Closes the response on every path, including after a successful body read.
            if (response != null) {
                response.close();
            }
        }


    }

}
