/*
 * Sends a device's messaging token to the analytics server as a JSON POST whose result is not
 * reported back. The constructor captures the user id and package name from the application
 * context and initializes Params, so that sendToServer can later read Params.analyticsUrl.
 * sendToServer wraps the token with those two values in UserFirebaseToken, serializes it with Gson
 * and enqueues the request on the shared OkHttp client. The caller gets nothing back, and the
 * callback runs later on an OkHttp thread.
 */
package com.calvitia.positioning.core.network;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calvitia.positioning.DeviceInfoUtils;
import com.calvitia.positioning.core.utils.common.Params;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostFirebaseToken {
    private final String userId;
    private final String packageName;


    public PostFirebaseToken(Context context) {
        userId = DeviceInfoUtils.getDeviceInfo(context.getApplicationContext()).getUserId();
        packageName = context.getApplicationContext().getPackageName();
        Params.initialize(context);
    }

    public void sendToServer(String token) {

        OkHttpClient client = WebApiClient.getInstance().getOkHttpClient();
        UserFirebaseToken tokenObjectRequest = new UserFirebaseToken(userId, token, packageName);
        Gson gson = new Gson();
        String json = gson.toJson(tokenObjectRequest);
        RequestBody body = RequestBody.create(WebApiClient.MediaTypes.JSON, json);

        String mUrl;

        // A null or empty analytics URL falls back to the fixed base. Either base must end with a
        // slash, because the endpoint path is appended directly.
        if(!TextUtils.isEmpty(Params.analyticsUrl)) {
            mUrl = Params.analyticsUrl;
        } else {
            mUrl = "https://api.positioning.example/v4.6/api/";
        }

        Request request = new Request.Builder()
                .url(mUrl + "firebase/PostUserFirebaseToken")
                .post(body)
                .build();

        client.newCall(request)
                .enqueue(new Callback() {
                    // Network failures end here silently.
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (!response.isSuccessful()) {
                            call.request().url();
                            response.code();
                            response.message();
                        }
                        // Closing the response on every path releases its connection.
                        response.close();
                    }


                });

    }

    /**
     * Gson uses field names when no SerializedName is given, so these public fields become the
     * JSON keys UserUID, FirebaseToken and AppPackageName.
     */
    public static class UserFirebaseToken {
        public String UserUID;
        public String FirebaseToken;
        public String AppPackageName;

        public UserFirebaseToken(String UserUID, String FirebaseToken, String AppPackageName) {
            this.UserUID = UserUID;
            this.FirebaseToken = FirebaseToken;
            this.AppPackageName = AppPackageName;
        }
    }
}
