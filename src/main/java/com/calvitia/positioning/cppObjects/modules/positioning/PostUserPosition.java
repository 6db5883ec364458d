/*
 * Sends the user's live position to an analytics endpoint, throttled to at most one send per five
 * seconds. post() checks the elapsed wall-clock time, and doPost() turns the position into a
 * UserLivePositionPackage. It then serializes that package with Gson and enqueues an asynchronous
 * OkHttp POST on the client from WebApiClient. Results are only logged, and positions dropped by
 * the throttle are not kept or retried.
 */
package com.calvitia.positioning.cppObjects.modules.positioning;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.common.Params;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PostUserPosition {

    private static PostUserPosition instance = null;

    /**
     * Zero makes the first call always send, since the current time minus zero exceeds 5000.
     */
    private long lastSentMs = 0;
    private final OkHttpClient client;

    private PostUserPosition() {
        client = WebApiClient.getInstance().getOkHttpClient();
    }

    public static synchronized PostUserPosition getInstance() {
        if (instance == null) {
            instance = new PostUserPosition();
        }
        return instance;
    }


    public void post(Position position) {
        long now = System.currentTimeMillis();
        // Example: last send at 12000 ms, now 16500 gives 4500, which is not above 5000, so the
        // position is dropped; at 17001 the gap is 5001 and it sends.
        double msSinceLastSend = now - lastSentMs;
        Logger.vv("post: cppPosition %s, last sent %s ms ago", position, msSinceLastSend);
        if (msSinceLastSend > 5000) {
            doPost(position);
            // Stamped once doPost() has only queued the request, and also when the position was
            // null and nothing was sent.
            lastSentMs = System.currentTimeMillis();
            Logger.recordCustomKey("PostUserPosition", "last sent " + lastSentMs);
        }
    }

    private void doPost(@Nullable Position position) {
        if (position != null) {
            UserLivePositionPackage userLivePositionPackage = UserLivePositionPackage.from(position);
            Gson gson = new Gson();
            String userLivePositionPackageJson = gson.toJson(userLivePositionPackage);
            Logger.vv("doPost: userLivePositionPackageJson = %s", userLivePositionPackageJson);
            RequestBody body = RequestBody.create(userLivePositionPackageJson, MediaType.parse("application/json"));
            // The path is appended directly, so the base URL is expected to end with a slash.
            HttpUrl httpUrl = HttpUrl.parse(Params.analyticsUrl + "analytics/PostUserLivePosition");
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .post(body)
                    .build();

            // OkHttp runs these callbacks on its own threads, not the caller's.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.recordException(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        String responseBody;
                        try {
                            ResponseBody responseBody1 = response.body();
                            // string() reads the whole body and closes it.
                            if(responseBody1 != null) responseBody = responseBody1.string();
                            else responseBody = "(empty response)" ;
                        } catch (IOException e) {
                            responseBody = "(failed to get body): " + e.toString();
                        }
                        Logger.vv("onResponse: success: %s", responseBody);
                    } else {
                        Logger.e("onResponse: failure: " + response);
                        // Closes the unread response to release its connection.
                        response.close();
                    }
                }
            });
        } else {
            Logger.wtf("doPost: cppPosition was null. Cannot post. returning.");
        }
    }

    static class UserLivePositionPackage {
        /**
         * Captured from Params.userId when each package is built; Gson uses the capitalised field
         * names as the JSON keys.
         */
        public String UserUID = Params.userId;
        public UserPosition Position;

        public static UserLivePositionPackage from(Position position) {
            UserLivePositionPackage userLivePositionPackage = new UserLivePositionPackage();
            UserPosition userPosition = new UserPosition();
            userPosition.propertyId = position.getPropertyId();
            userPosition.buildingId = position.getBuildingId();
            userPosition.floorId = position.getFloorId();
            userPosition.x = position.getX();
            userPosition.y = position.getY();
            userPosition.varX = position.getVarX();
            userPosition.varY = position.getVarY();
            userPosition.covXY = position.getCovXY();
            // The millisecond timestamp is stored as a double in the JSON.
            userPosition.unixTimestampMs = position.getTimestamp();
            userLivePositionPackage.Position = userPosition;
            return userLivePositionPackage;
        }

        static class UserPosition {
            /**
             * Gson serializes these package-private fields by reflection, using their lowercase
             * names as keys.
             */
            int propertyId;
            int buildingId;
            int floorId;
            double x;
            double y;
            float varX;
            float varY;
            float covXY;
            double unixTimestampMs;
        }
    }

}
