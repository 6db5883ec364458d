/*
 * Downloads overlay lists from the remote service with a blocking OkHttp call and streams the JSON
 * array body into response items. The key becomes query parameters, and each request passes
 * through an interceptor that hands it to Params.redirected together with the base URL. A body
 * that cannot be read or parsed becomes an empty list instead of an error, but exceptions from the
 * call itself still reach the caller.
 */
package com.calvitia.map.map_overlay.datasource;

import android.net.Uri;

import com.calvitia.positioning.core.utils.common.Params;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MapOverlayRemoteApi {

    private static final String BASE_URL = "https://public.overlay-service.example/api/v2";
    private final OkHttpClient client;

    public static String getServerName() {
        // Returns the first dot-separated label of the base URL's host; for example, a host a.b.c
        // gives a.
        return Uri.parse(BASE_URL).getHost().split("\\.")[0];
    }

    MapOverlayRemoteApi() {
        // Connect, read and write each wait up to 30 seconds.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(Params.redirected(chain.request(), BASE_URL)))
                .build();
    }


    List<MapOverlayResponseItem> getMapOverlays(int propertyId, int buildingId, int floorId) throws Exception {
        return fetchMapOverlays(propertyId, buildingId, floorId);
    }


    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private List<MapOverlayResponseItem> fetchMapOverlays(int propertyId, int buildingId, int floorId) throws Exception {
        // Non-positive building or floor ids are left out, so property 7, building -1 and floor 3
        // give /mapOverlays?property=7&floor=3.
        String url = BASE_URL + "/mapOverlays?property=" + propertyId;
        if (buildingId > 0) {
            url += "&building=" + buildingId;
        }
        if (floorId > 0) {
            url += "&floor=" + floorId;
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        // The call blocks the calling thread; the repository makes it from its executor.
        Response response = client.newCall(request).execute();
        try {
            // A missing body, a body that is not an array, or malformed JSON all land in the catch
            // and give an empty list.
            return parseMapOverlays(response.body().byteStream());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }


    private static List<MapOverlayResponseItem> parseMapOverlays(InputStream inputStream) throws IOException {

        List<MapOverlayResponseItem> list = new ArrayList<>();
        try (JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"))) {
            // The top level must be an array; each element is read straight from the stream into
            // one item, so the whole body is never held as a single string.
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                list.add(new Gson().fromJson(jsonReader, MapOverlayResponseItem.class));
            }
            jsonReader.endArray();
        }
        return list;
    }

}
