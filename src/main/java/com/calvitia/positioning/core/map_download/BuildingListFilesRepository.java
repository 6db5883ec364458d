/*
 * Asks a server which data files a set of buildings needs, then downloads each building's files as
 * one zip and unpacks it into the data directory. loadBuildingListFiles runs the POST on a one-off
 * background thread and returns a Future. The caller passes the resolved response, with a
 * Callback, to processBuildingListFiles. Any request or parse failure yields an empty response,
 * which processBuildingListFiles reports as immediate success. Buildings are handled one after
 * another through a shared iterator, and a shared failed flag stops the loop after the first
 * error.
 */
package com.calvitia.positioning.core.map_download;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.database.BuildingDataTable;
import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.common.Compression;
import com.calvitia.positioning.core.utils.common.Params;
import com.calvitia.positioning.core.utils.helpers.storage.InternalStorageHelper;
import com.calvitia.positioning.cppObjects.modules.network.Login.AuthenticationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class BuildingListFilesRepository {
    /**
     * Shared client from WebApiClient; the zip downloads use a client built from it.
     */
    private final OkHttpClient okHttpClient;
    private final CalvitiaPrivateApi calvitiaPrivateApi;
    private final Compression compression;
    private final AuthenticationManager authenticationManager;

    public BuildingListFilesRepository(Context context, CalvitiaPrivateApi calvitiaPrivateApi) {
        this.calvitiaPrivateApi = calvitiaPrivateApi;
        this.authenticationManager = AuthenticationManager.getInstance(context);
        okHttpClient = WebApiClient.getInstance().getOkHttpClient();
        compression = new Compression();
    }


    /**
     * Each call makes its own single-thread executor, and shutting it down right after submit lets
     * the thread end once the one task finishes, while the Future still yields its result.
     */
    public final Future<BuildingListFilesResponse> loadBuildingListFiles(Set<PropertyDownloadManager.BuildingDownloadRequest> buildingDownloads) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<BuildingListFilesResponse> future = executorService.submit(() -> fetchBuildingListFiles(buildingDownloads));
        executorService.shutdown();
        return future;
    }

    private BuildingListFilesResponse fetchBuildingListFiles(Set<PropertyDownloadManager.BuildingDownloadRequest> buildingDownloads) throws Exception {
        try {
            // With no buildings to ask about, no request is sent, and the empty response leads
            // processBuildingListFiles straight to success.
            if (buildingDownloads.isEmpty()) {
                return new BuildingListFilesResponse();
            }
            final String path = "MapData/BuildingListFiles/";

            String url = Params.posDataUrl + path;
            // Each building is added with its id and the data version stored for it locally.
            BuildingListFilesRequest.Builder builder = new BuildingListFilesRequest.Builder(calvitiaPrivateApi, authenticationManager);
            for (PropertyDownloadManager.BuildingDownloadRequest buildingManifest : buildingDownloads) {
                builder.addBuilding(buildingManifest.getBuildingId(), buildingManifest.getDataVersion());
            }
            BuildingListFilesRequest buildingListFilesRequest = builder.build();
            RequestBody body = RequestBody.create(new Gson().toJson(buildingListFilesRequest), WebApiClient.MediaTypes.JSON);
            Request request = new Request.Builder().url(url).post(body).build();
            Response response = okHttpClient.newCall(request).execute();
            String rawJson = response.body().string();

            // A non-2xx status gives an empty response, which processBuildingListFiles reports as
            // success for the property.
            if (!response.isSuccessful()) {
                // something went wrong with request
                return new BuildingListFilesResponse();
            }

            BuildingListFilesResponse buildingListFilesResponse = new Gson().fromJson(rawJson, BuildingListFilesResponse.class);
            // Largest buildings first: buildings of 10, 250 and 40 KB are processed as 250, 40,
            // 10.
            buildingListFilesResponse.buildingDataItems.sort(BuildingListFilesRepository::compareBySizeDesc);
            return buildingListFilesResponse;
        } catch (IOException | JsonParseException e) {
            return new BuildingListFilesResponse();
        }
    }

    private static int compareBySizeDesc(BuildingListFilesResponse.BuildingDataItem left,
                                         BuildingListFilesResponse.BuildingDataItem right) {
        // Swapping the arguments of an ascending compare gives descending order, and
        // Integer.compare avoids the overflow a subtraction could hit.
        return Integer.compare(right.totalSizeKb, left.totalSizeKb);
    }

    /**
     * Downloads and unpacks each building in list order on the calling thread. Completion is
     * reported by the last building, either when it has no data items or when its unzip succeeds.
     * A failure calls onFail and no later building is started.
     */
    public final void processBuildingListFiles(BuildingListFilesResponse buildingListFilesResponse,
                                               final int propertyId,
                                               final BuildingListFilesRepository.Callback callback) {
        if (buildingListFilesResponse.buildingDataItems.isEmpty()) {
            callback.onSuccessfullyComplete(propertyId);
            return;
        }

        // iterate over all essential building data files and download them
        Iterator<BuildingListFilesResponse.BuildingDataItem> iterator = buildingListFilesResponse.buildingDataItems.iterator();

        // An AtomicBoolean rather than a local boolean, because the anonymous unzip listener below
        // must be able to set it.
        AtomicBoolean failed = new AtomicBoolean(false);

        while (iterator.hasNext() && !failed.get()) {
            BuildingListFilesResponse.BuildingDataItem buildingDataItem = iterator.next();
            try {
                // A building with no data items counts as done without any download, and reports
                // overall completion only when it is the last building in the list.
                if (buildingDataItem.dataItems.isEmpty()) {
                    if (!iterator.hasNext()) {
                        callback.onSuccessfullyComplete(propertyId);
                    }
                    continue;
                }

                String filePath;

                // download building zip file
                if (buildingDataItem.dataItems.isEmpty()) {
                    filePath = null;
                } else {
                    // The building's filer ids are joined with '|' so that one request fetches the
                    // whole set; items with ids a, b and c give a|b|c.
                    String psvFilerIds = buildingDataItem.dataItems
                            .stream()
                            .map(BuildingListFilesRepository::filerIdOf)
                            .collect(Collectors.joining("|"));

                    // An empty joined string, for example from a single item with an empty id,
                    // aborts this building through the catch below.
                    if (TextUtils.isEmpty(psvFilerIds)) {
                        throw new IllegalArgumentException("psvFilerIds was empty or null");
                    }

                    HttpUrl url = HttpUrl.parse(Params.fileDataUrl)
                            .newBuilder()
                            .addPathSegments("/storage/fileset")
                            .addQueryParameter("key", "123")
                            .addQueryParameter("id", psvFilerIds)
                            .build();

                    Request request = new Request.Builder().url(url).build();

                    // A client derived from the shared one, with no settings changed.
                    OkHttpClient _okHttpClient = okHttpClient.newBuilder()
                            .build();

                    Response response = _okHttpClient.newCall(request).execute();
                    // The response is closed before throwing, and the catch below turns the
                    // exception into onFail for this building.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new Exception("Error "+response.code()+": "+response.message());
                    }

                    InputStream body = response.body().byteStream();

                    // A random name keeps repeated downloads from overwriting each other in the
                    // tmp directory.
                    final String fileName = UUID.randomUUID().toString() + ".zip";
                    // The returned path is what the unzip reads and what deleteZip later removes.
                    filePath = InternalStorageHelper.moveFile(body, CalvitiaDb.getDataDir() + File.separator + "tmp", fileName);
                }

                if (filePath != null) {
                    Compression.UnZipListener listener = new Compression.UnZipListener() {
                        @Override
                        public final String getUpdatedEntryName(String entryName) {
                            // Strips the last extension from each entry name: 'floor1.dat' becomes
                            // 'floor1', 'a.b.c' becomes 'a.b', and a name without a dot stays as
                            // it is.
                            int lastDot = entryName.lastIndexOf('.');
                            return lastDot != -1 ? entryName.substring(0, lastDot) : entryName;
                        }

                        private void deleteZip() {
                            new File(filePath).delete();
                        }

                        @Override
                        public final void onUnZippedEntry(String entryPath, String fileName) {
                            // Each unpacked file counts as one processed data item for the
                            // caller's progress.
                            callback.onDataItemProcessed(propertyId, buildingDataItem.buildingId, fileName);
                        }

                        @Override
                        public final void onUnzipSuccess() {
                            // The building's record is stored only after its whole zip has
                            // unpacked, and then the zip is removed.
                            BuildingDataTable.getInstance().insertOrUpdate(buildingDataItem);
                            deleteZip();

                            // This checks the shared iterator, so completion fires only for the
                            // building that is last in the sorted list.
                            if (!iterator.hasNext()) {
                                callback.onSuccessfullyComplete(propertyId);
                            }
                        }

                        @Override
                        public final void onUnzipFail(IOException e) {
                            deleteZip();
                            // Setting failed keeps the while loop from moving on to later
                            // buildings once control returns to it.
                            failed.set(true);
                            callback.onFail(propertyId, buildingDataItem.buildingId, e);
                        }
                    };

                    compression.unzip(filePath, CalvitiaDb.getDataDir(), listener);
                }
            } catch (Exception e) {
                // Any exception for one building, including the IllegalArgumentException and HTTP
                // errors above, ends processing for the whole property.
                failed.set(true);
                callback.onFail(propertyId, buildingDataItem.buildingId, e);
            }
        }
    }

    private static String filerIdOf(BuildingListFilesResponse.BuildingDataItem.DataItem dataItem) {
        return dataItem.filerId;
    }

    /**
     * Callback from processBuildingListFiles, reporting each unpacked file, overall completion for
     * the property, or a failure tied to one building.
     */
    interface Callback {
        void onSuccessfullyComplete(final int propertyId);

        void onDataItemProcessed(final int propertyId, final int buildingId, final String fileName);

        void onFail(final int propertyId, final int buildingId, final Exception exception);
    }
}
