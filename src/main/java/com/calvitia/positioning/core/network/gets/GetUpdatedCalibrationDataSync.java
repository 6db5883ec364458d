package com.calvitia.positioning.core.network.gets;

import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.common.Params;
import com.google.gson.JsonObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Blocking download of a building's calibration data. */
public class GetUpdatedCalibrationDataSync {

    private final CalvitiaPrivateApi api;

    public GetUpdatedCalibrationDataSync(CalvitiaPrivateApi api) {
        this.api = api;
    }

    /**
     * Posts {"buildingId"} to calibrationUrl + "Calibration/GetUpdatedCalibrationData". True when
     * the backend answers with data; false for an error, an empty answer or a failed call.
     */
    public boolean post(int buildingId) {
        JsonObject body = new JsonObject();
        body.addProperty("buildingId", buildingId);
        Request request = new Request.Builder()
                .url(Params.calibrationUrl + "Calibration/GetUpdatedCalibrationData")
                .post(RequestBody.create(body.toString(), WebApiClient.MediaTypes.JSON))
                .build();
        try (Response response = WebApiClient.getInstance().getOkHttpClient().newCall(request).execute()) {
            ResponseBody data = response.body();
            return response.isSuccessful() && data != null && !data.string().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
