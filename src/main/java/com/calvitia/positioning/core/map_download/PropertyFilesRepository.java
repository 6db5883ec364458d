package com.calvitia.positioning.core.map_download;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.core.database.PropertyDataTable;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.common.Compression;
import com.calvitia.positioning.core.utils.common.Params;
import com.calvitia.positioning.core.utils.helpers.storage.InternalStorageHelper;
import com.calvitia.positioning.cppObjects.modules.network.Login.AuthenticationManager;
import com.calvitia.positioning.util.CalvitiaLibraryVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * SDK internal repository class used to download property asset files.
 */
class PropertyFilesRepository {

    /**
     * Callback which should be implemented for downloads
     */
    public interface Callback {
        /**
         * Notifies that download has been successful
         */
        void onSuccess();

        /**
         * Notifies that an assets data item has been unpacked.
         * @param dataItem entry name of the unpacked data item, without its extension
         */
        void onDataItemProcessed(String dataItem);

        /**
         * Notifies about a download failure
         * @param e exception containing more details
         */
        void onFail(IOException e);
    }


    private final CalvitiaPrivateApi privateApi;
    private final AuthenticationManager authManager;

    private final OkHttpClient httpClient;

    private final Compression compression;

    /**
     * Constructor of repo, initialized all data
     * @param context Application context
     */
    public PropertyFilesRepository(Context context, CalvitiaPrivateApi privateApi) {
        this.privateApi = privateApi;

        this.authManager = AuthenticationManager.getInstance(context);
        this.httpClient = WebApiClient.getInstance().getOkHttpClient();
        this.compression = new Compression();
    }

    /**
     * Get information about assets which need to be downloaded to SDK
     * @param request struct containing parameters
     * @return assets access, or an empty response on error
     */
    public final PropertyFilesResponse fetchPropertyFiles(PropertyDownloadManager.PropertyDownloadRequest request) {
        String apiUrl = Params.posDataUrl + "MapData/PropertyFiles/";

        PropertyFilesRequest filesRequest = new PropertyFilesRequest.Builder(privateApi, authManager, new CalvitiaLibraryVersion())
                .setMapDataId(request.getPropertyId())
                .setCurrentVersion(request.getCurrentVersion())
                .build();

        String json = new Gson().toJson(filesRequest);
        RequestBody body = RequestBody.create(json, WebApiClient.MediaTypes.JSON);

        okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                .url(apiUrl)
                .post(body)
                .build();

        try {
            // execute() blocks until the response arrives, so this must run off the Android main
            // thread.
            Response response = (httpClient.newCall(httpRequest).execute());

            // A non-2xx status becomes an IOException, so it ends in the same default response as
            // a network error.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Error:" + response.code() + " " + response.message());
            }

            String jsonResponse = response.body().string();
            PropertyFilesResponse filterResponse = new Gson().fromJson(jsonResponse, PropertyFilesResponse.class);

            return filterResponse;
        } catch (IOException e) {}

        // Every I/O failure returns a default-constructed response, never null.
        return new PropertyFilesResponse();
    }

    /**
     * Given previously fetched assets response, this method will proceed with fetching these resources into SDK
     * @param filesResponse info about asset files from {@link PropertyFilesRepository#fetchPropertyFiles(PropertyDownloadManager.PropertyDownloadRequest)}, containing the data item IDs to download
     * @param callback callback to notify client about statuses of downloads
     * @throws Exception if the download request fails
     */
    public final void downloadAndUnzip(PropertyFilesResponse filesResponse, Callback callback) throws Exception {
        // An empty item list needs no request. It reports success at once and leaves the property
        // data table unchanged. dataItems must be non-null here.
        if (filesResponse.dataItems.isEmpty()) {
            callback.onSuccess();
            return;
        }

        // All ids go into one query parameter, separated by pipes. For example, ids "a", "b" and
        // "c" become "a|b|c".
        String psvFilerIds = filesResponse.dataItems.stream()
                .map(PropertyFilesRepository::toDataId)
                .collect(Collectors.joining("|"));

        // A non-empty item list does not promise a non-empty joined string, so this is checked
        // before the URL is built.
        if (TextUtils.isEmpty(psvFilerIds)) {
            throw new IllegalArgumentException("psvFilerIds was empty or null");
        }

        // HttpUrl.parse returns null for a malformed base, so Params.fileDataUrl must be a valid
        // http or https URL.
        HttpUrl url = HttpUrl.parse(Params.fileDataUrl)
                .newBuilder()
                .addPathSegments("/storage/fileset")
                .addQueryParameter("key", "123")
                .addQueryParameter("id", psvFilerIds)
                .build();

        Request httpRequest = new Request.Builder().url(url).build();
        // The derived client shares the connection pool, dispatcher and settings of the shared
        // client.
        Call mapDataDownloadCall = httpClient.newBuilder().build().newCall(httpRequest);

        Response httpResponse = mapDataDownloadCall.execute();

        // A failure here throws before anything is written to disk, and the callback is not
        // called. The caller must handle the exception itself.
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new Exception("Error " + httpResponse.code() + ": " + httpResponse.message());
        }

        InputStream mapDataResponseStream = httpResponse.body().byteStream();
        // A random name keeps concurrent downloads from overwriting each other's archive in the
        // tmp directory.
        String zipFileName = UUID.randomUUID() + ".zip";

        String zipPath = InternalStorageHelper.moveFile(
                mapDataResponseStream, CalvitiaDb.getDataDir() + "/tmp", zipFileName);

        compression.unzip(zipPath, CalvitiaDb.getDataDir(), new Compression.UnZipListener() {
            @Override
            public String getUpdatedEntryName(String str) {
                // Only the last extension is removed. For example, "a.b.c" becomes "a.b" and
                // "data.bin" becomes "data". A name with no dot is kept as is.
                int index = str.lastIndexOf('.');
                if (index != -1) {
                    return str.substring(0, index);
                }
                return str;
            }

            @Override
            public void onUnzipSuccess() {

                // The response is stored only after every entry is unpacked. A failed unzip
                // therefore leaves the stored record unchanged.
                PropertyDataTable.getInstance().insertOrUpdate(filesResponse);

                // The temporary archive is removed on both the success path and the failure path.
                deleteZip();
                callback.onSuccess();
            }

            @Override
            public void onUnZippedEntry(String entryName, String updatedName) {
                // The name without its extension is reported, as Callback.onDataItemProcessed
                // documents.
                callback.onDataItemProcessed(updatedName);
            }

            @Override
            public void onUnzipFail(IOException e) {
                deleteZip();
                callback.onFail(e);
            }

            private void deleteZip() {
                new File(zipPath).delete();
            }
        });
    }

    private static String toDataId(PropertyFilesResponse.DataItem dataItem) {
       return dataItem.dataId;
    }
}
