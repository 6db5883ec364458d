/*
 * Queues property map downloads and works through them one at a time on a background worker
 * thread. For each property it works out which buildings still need data and starts the building
 * file list request in parallel. It then fetches and unpacks the property's own files, and when
 * those succeed it processes the building files, forwarding progress, completion and failures to
 * registered listeners. Callers and the worker share the queue, the running flag and the cancelAll
 * flag, and running ensures at most one worker drains the queue. getPropertyDownloadStatus
 * combines the queue state with stored property and building statuses.
 */
package com.calvitia.positioning.core.map_download;

import android.content.Context;

import com.calvitia.corepositioning.cppObjects.swig.BuildingInfoMap;
import com.calvitia.corepositioning.cppObjects.swig.BuildingInfoMapIterator;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyInfo;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.database.BuildingDataTable;
import com.calvitia.positioning.core.database.PropertyDataTable;
import com.calvitia.positioning.core.models.internal.DownloadStatus;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class PropertyDownloadManager {

    private final CalvitiaPrivateApi calvitiaPrivateApi;
    private final PropertyFilesRepository propertyFilesRepository;
    private final BuildingListFilesRepository buildingListFilesRepository;
    /**
     * A copy-on-write list, so listeners can be added while the worker thread is notifying them.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds at most one request per property, because enqueue checks contains and equality
     * compares property ids only.
     */
    private final Queue<PropertyDownloadRequest> queue = new ConcurrentLinkedQueue<>();
    /**
     * True while a worker owns the queue; enqueue starts a new worker only when it flips this flag
     * from false to true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set by cancelAll to stop the worker after its current property; any later enqueue clears it
     * again.
     */
    private final AtomicBoolean cancelAll = new AtomicBoolean(false);
    /**
     * The property whose download runs now; -1 between downloads.
     */
    private volatile int downloadingPropertyId = -1;

    public PropertyDownloadManager(Context context, CalvitiaPrivateApi calvitiaPrivateApi) {
        this.calvitiaPrivateApi = calvitiaPrivateApi;
        this.propertyFilesRepository = new PropertyFilesRepository(context, calvitiaPrivateApi);
        this.buildingListFilesRepository = new BuildingListFilesRepository(context, calvitiaPrivateApi);
    }

    public void addListener(final Listener downloadListener) {
        listeners.add(downloadListener);
    }

    /**
     * An unknown property id, or no map data manager, fails at once through every listener's
     * onFail without touching the queue. Otherwise the request carries the property's stored data
     * version, and enqueuing a property that is already waiting adds nothing.
     */
    public void enqueue(int propertyId) {
        final MapDataManager mapDataManager = calvitiaPrivateApi.getMapDataManager();
        final CppPropertyInfo propertyInfo = mapDataManager != null ? mapDataManager.getPropertyInfo(propertyId) : null;
        if (propertyInfo == null) {
            listeners.forEach(listener -> listener.onFail(propertyId, new Exception("Invalid property id")));
            return;
        }

        final int dataVersion = PropertyDataTable.getInstance().getPropertyDataVersion(propertyId);
        final PropertyDownloadRequest request = new PropertyDownloadRequest(propertyId, dataVersion);
        // Cleared before adding, so an earlier cancelAll does not stop this new request.
        cancelAll.set(false);
        if (!queue.contains(request)) {
            queue.add(request);
        }

        if (running.compareAndSet(false, true)) {
            // A fresh single-thread executor per worker; shutdown lets its thread exit when run
            // returns.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(this::run);
            executorService.shutdown();
        }
    }

    /**
     * Removes only waiting requests; a property whose download is already running is not stopped.
     */
    public void cancel(int propertyIdToCancel) {
        Iterator<PropertyDownloadRequest> iterator = queue.iterator();
        while (iterator.hasNext()) {
            final PropertyDownloadRequest request = iterator.next();

            if (request.propertyId == propertyIdToCancel) {
                iterator.remove();
            }
        }
    }

    /**
     * The queue empties at once, and the flag makes the worker loop exit after the property it is
     * working on.
     */
    public void cancelAll() {
        queue.clear();
        cancelAll.set(true);
    }

    private void run() {
        if (queue.isEmpty()) {
            running.set(false);
            return;
        }

        running.set(true);
        // Each pass handles one property: the building list request runs in the background and the
        // property files run on this thread, then the building files follow if the property files
        // succeed.
        while (!queue.isEmpty() && !cancelAll.get()) {
            // get next request
            final PropertyDownloadRequest propertyDownloadRequest = queue.poll();
            // poll can return null if cancel or cancelAll emptied the queue after the isEmpty
            // check.
            if (propertyDownloadRequest == null) {
                continue;
            }
            downloadingPropertyId = propertyDownloadRequest.getPropertyId();

            try {
                // get building manifests
                final Set<BuildingDownloadRequest> buildingDownloadRequests = getBuildingDownloads(propertyDownloadRequest.getPropertyId());

                // load building list files from server
                final Future<BuildingListFilesResponse> buildingListFilesFuture = buildingListFilesRepository.loadBuildingListFiles(buildingDownloadRequests);

                // fetch property full path data files from server
                final PropertyFilesResponse propertyFilesResponse = propertyFilesRepository.fetchPropertyFiles(propertyDownloadRequest);
                // The building list request started above runs on its own thread while the
                // property files are fetched, and the get() below waits for it.
                final int propertyItemsTotal = propertyFilesResponse.dataItems.size();

                // resolve building data files (future)
                final BuildingListFilesResponse buildingListFilesResponse = buildingListFilesFuture.get();
                // Counts the data items of every building, summed as a long and then cast to int.
                final int buildingDataItemsCount = (int) buildingListFilesResponse.buildingDataItems.stream().mapToLong(buildingDataItem -> buildingDataItem.dataItems.size()).sum();

                // Example: 3 property items plus buildings with 2 and 5 items give a
                // totalFilesCount of 10.
                final int totalFilesCount = propertyItemsTotal + buildingDataItemsCount;

                propertyFilesRepository.downloadAndUnzip(propertyFilesResponse, new PropertyFilesRepository.Callback() {
                    // One counter for the whole property: the nested building callback below
                    // increments this same field, so progress runs from 1 to the total across
                    // property and building files.
                    int currentProgressCount = 0;

                    @Override
                    public void onFail(IOException exception) {
                        // A property file failure skips the building files entirely, and listeners
                        // get onFail but no onComplete.
                        listeners.forEach(l -> l.onFail(propertyDownloadRequest.propertyId, exception));
                    }

                    @Override
                    public void onSuccess() {
                        // Building files are processed only after the property's own files have
                        // unpacked successfully.
                        buildingListFilesRepository.processBuildingListFiles(buildingListFilesResponse, propertyDownloadRequest.getPropertyId(), new BuildingListFilesRepository.Callback() {
                            @Override
                            public void onFail(int propertyId, int buildingId, Exception exception) {
                                listeners.forEach(l -> l.onFail(propertyDownloadRequest.propertyId, exception));
                            }

                            @Override
                            public void onDataItemProcessed(int propertyId, int buildingId, String fileName) {
                                currentProgressCount += 1;
                                listeners.forEach(listener -> listener.onProgress(propertyDownloadRequest.getPropertyId(), currentProgressCount, totalFilesCount));
                            }

                            @Override
                            public void onSuccessfullyComplete(int propertyId) {
                                // Property completion is reported from the building step, so
                                // onComplete follows the last building file, or comes at once when
                                // no building needs data.
                                listeners.forEach(listener -> listener.onComplete(propertyId));
                            }
                        });
                    }

                    @Override
                    public void onDataItemProcessed(String fileName) {
                        currentProgressCount += 1;
                        listeners.forEach(listener -> listener.onProgress(propertyDownloadRequest.getPropertyId(), currentProgressCount, totalFilesCount));
                    }
                });
            } catch (Exception e) {
                // Errors while preparing the download, such as the fetch or Future.get, are
                // reported, and the loop moves on to the next property.
                listeners.forEach(l -> l.onFail(propertyDownloadRequest.propertyId, e));
            }

            // Reset once the download call returns, so getPropertyDownloadStatus falls back to the
            // stored status.
            downloadingPropertyId = -1;
        }
        // Cleared once the loop ends. enqueue reads this flag to decide whether to start
        // another worker.
        running.set(false);
        // A request enqueued after the loop's last check found the flag still set; run it here.
        if (!queue.isEmpty() && running.compareAndSet(false, true)) {
            run();
        }
    }

    /**
     * Collects one request, carrying the stored data version, for each building of the property
     * whose max data version is non-negative and whose status is in the listed set. Returns an
     * empty set when the property is unknown, and set semantics keep one request per building id.
     */
    private Set<BuildingDownloadRequest> getBuildingDownloads(int propertyId) {
        final Set<BuildingDownloadRequest> buildingDownloadRequests = new HashSet<>();
        final MapDataManager mapDataManager = calvitiaPrivateApi.getMapDataManager();
        final CppPropertyInfo propertyInfo = mapDataManager != null ? mapDataManager.getPropertyInfo(propertyId) : null;
        if (propertyInfo != null) {
            final BuildingInfoMap buildingInfoMap = propertyInfo.getBuildingInfoMap();

            final BuildingInfoMapIterator buildingInfoMapIterator = buildingInfoMap.getIterator();
            while (buildingInfoMapIterator.hasNext()) {
                buildingInfoMapIterator.next();
                final CppBuildingInfo buildingInfo = buildingInfoMapIterator.getValue();
                if (buildingInfo != null && buildingInfo.getBuildingDataMaxVersion() >= 0) {
                    final DownloadStatus downloadStatus = BuildingDataTable.getInstance().getDownloadStatus(buildingInfo.getBuildingId());
                    // only buildings whose data still has to be downloaded
                    if (downloadStatus.getStatus() == 1
                            || downloadStatus.getStatus() == 4
                            || downloadStatus.getStatus() == -1
                            || downloadStatus.getStatus() == 0) {
                        int buildingDataVersion = BuildingDataTable.getInstance().getBuildingDataVersion(buildingInfo.getBuildingId());
                        buildingDownloadRequests.add(new BuildingDownloadRequest(buildingInfo.getBuildingId(), buildingDataVersion));
                    }
                }
            }
        }
        return buildingDownloadRequests;
    }

    /**
     * A deleted property must not be downloaded again by a request still waiting in the queue.
     */
    public void delete(int propertyId) {
        cancel(propertyId);
    }

    /**
     * In progress while the property's download waits or runs; otherwise as its stored data is.
     */
    public DownloadStatus getPropertyDownloadStatus(int propertyId) {
        // The probe request uses version 0 because equality compares property ids only, so it
        // matches a queued request of any version.
        if (propertyId == downloadingPropertyId || queue.contains(new PropertyDownloadRequest(propertyId, 0))) {
            return new DownloadStatus(DownloadStatus.IN_PROGRESS);
        }
        final DownloadStatus propertyDownloadStatus = PropertyDataTable.getInstance().getDownloadStatus(propertyId);
        // Status 3 from the property table is refined by the statuses of its buildings; any other
        // status is returned unchanged.
        if (propertyDownloadStatus.getStatus() == 3) {
            // get completed download status may depends on building complete download status
            final Set<BuildingDownloadRequest> buildingDownloads = getBuildingDownloads(propertyId);

            boolean inProgress = false;
            boolean notStarted = false;
            // The first building with status 1, 4, -1 or 0 yields 4, the first with status 2
            // yields 2, and an empty set or other statuses leave 3. Buildings with statuses 2 then
            // 0 give 2, because the loop stops at the first match.
            for (BuildingDownloadRequest buildingDownloadRequest : buildingDownloads) {
                final DownloadStatus buildingDownloadStatus = BuildingDataTable.getInstance().getDownloadStatus(buildingDownloadRequest.getBuildingId());
                if (buildingDownloadStatus.getStatus() == 1 || buildingDownloadStatus.getStatus() == 4 || buildingDownloadStatus.getStatus() == -1 || buildingDownloadStatus.getStatus() == 0) {
                    notStarted = true;
                    break;
                } else if (buildingDownloadStatus.getStatus() == 2) {
                    inProgress = true;
                    notStarted = false;
                    break;
                }
            }

            if (inProgress) {
                propertyDownloadStatus.setStatus((short) 2);
            } else if (notStarted) {
                propertyDownloadStatus.setStatus((short) 4);
            }
        }

        return propertyDownloadStatus;
    }

    /**
     * Base class for download listeners; onProgress does nothing unless overridden.
     */
    @SuppressWarnings("unused")
    public abstract static class Listener implements BaseListener {
        public void onProgress(final int propertyId, final int progress, final int total) {
        }
    }

    @SuppressWarnings("unused")
    public interface BaseListener {
        // if error occurred, listener will be notified by exception parameter
        void onComplete(final int propertyId);

        void onFail(final int propertyId, final Exception exception);
    }

    /**
     * Equality and hash use only propertyId, so two requests for the same property with different
     * versions count as duplicates in the queue.
     */
    static class PropertyDownloadRequest {
        private final int propertyId;
        private final int currentVersion;

        public PropertyDownloadRequest(int propertyId, int currentVersion) {
            this.propertyId = propertyId;
            this.currentVersion = currentVersion;
        }

        public int getCurrentVersion() {
            return currentVersion;
        }

        public int getPropertyId() {
            return propertyId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PropertyDownloadRequest that = (PropertyDownloadRequest) o;
            return propertyId == that.propertyId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(propertyId);
        }
    }

    /**
     * Equality compares buildingId only, so a HashSet holds one request per building whatever its
     * version.
     */
    static class BuildingDownloadRequest {
        private final int buildingId;
        private final int dataVersion;

        public int getBuildingId() {
            return buildingId;
        }

        public BuildingDownloadRequest(int buildingId, int dataVersion) {
            this.buildingId = buildingId;
            this.dataVersion = dataVersion;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BuildingDownloadRequest that = (BuildingDownloadRequest) o;
            return buildingId == that.buildingId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(buildingId);
        }

        public int getDataVersion() {
            return dataVersion;
        }
    }
}
