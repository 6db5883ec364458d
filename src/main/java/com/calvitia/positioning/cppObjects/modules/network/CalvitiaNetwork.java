package com.calvitia.positioning.cppObjects.modules.network;

import android.content.Context;
import android.util.SparseArray;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.NetworkCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.WirelessCallback;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.DeviceInfoUtils;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.MessageType;
import com.calvitia.positioning.core.database.BuildingDataTable;
import com.calvitia.positioning.core.database.PropertyDataTable;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.core.models.Requests.PropertyListRequest;
import com.calvitia.positioning.core.network.gets.GetPropertyListSync;
import com.calvitia.positioning.core.network.gets.GetUpdatedCalibrationDataSync;
import com.calvitia.positioning.core.network.gets.PropertyList;
import com.calvitia.positioning.core.utils.common.Params;
import com.calvitia.positioning.cppObjects.modules.wireless.BleListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Network callback for the core. BLE listening is paused while data is downloaded
 * and resumed afterwards if it was active.
 */
public class CalvitiaNetwork implements NetworkCallback {

    /**
     * DownloadWaiter is used to interlock the download task and blocked caller
     * until download is done
     */
    private final SparseArray<DownloadWaiter> downloadWaiters = new SparseArray<>();

    private final WirelessCallback wirelessCallback;
    private final BleListener.StatusListener bleStatusListener;
    /**
     * Set once by cancel() and never reset; every download entry point checks it first.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    // Provides the download manager and is used for downloading calibrations.
    private final CalvitiaPrivateApi privateApi;
    private final Context context;

    private final GetUpdatedCalibrationDataSync calibrationSync;
    /**
     * Built once in the constructor and reused for every property list request.
     */
    private final GetPropertyListSync propertyListSync;

    // Receives progress messages about the downloads
    private final CoreApi.CoreInitCallback initCallback;

    public CalvitiaNetwork(Context context, WirelessCallback wirelessCallback, BleListener.StatusListener bleStatusListener, CalvitiaPrivateApi privateApi, CoreApi.CoreInitCallback coreInitCallback) {
        this.context = context;
        this.wirelessCallback = wirelessCallback;
        this.bleStatusListener = bleStatusListener;
        this.privateApi = privateApi;
        this.initCallback = coreInitCallback;

        calibrationSync = new GetUpdatedCalibrationDataSync(privateApi);
        propertyListSync = new GetPropertyListSync();
    }

    /**
     * Returns false when cancelled, when the fetch throws, or when the response has no properties.
     */
    private boolean refreshPropertyList(PropertyListRequest r) {
        if (cancelled.get()) return false;

        try {
            PropertyList.Response res;
            // BLE is stopped only if it was running, so the restart below does not turn on BLE the
            // caller had off.
            boolean wasListening = bleStatusListener.isBleListening();
            if (wasListening) wirelessCallback.stopListeningBle();
            try {
                res = propertyListSync.fetchPropertyList(r);
            } finally {
                if (wasListening) wirelessCallback.startListeningBle();
            }

            // An empty or missing property map counts as failure and leaves the stored properties
            // untouched.
            if (res != null && res.propertyMap != null && !res.propertyMap.isEmpty()) {
                PropertyDataTable.getInstance().refreshProperties(res);
                return true;
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Starts a request to download the property list.
     *
     * @return True if the property list was succesfully downloaded, false otherwise.
     */
    @Override
    public boolean downloadPropertyList() {
        // initCallback is used without a null check, so it must be non-null here. The message is
        // sent even if cancelled.
        initCallback.onMessage(MessageType.PREPARE_PROPERTY_LIST, "Downloading Property List");

        if (cancelled.get()) return false;

        // set production/testing config
        int env = Params.getEnvironment(context);
        PropertyListRequest propRequest = new PropertyListRequest(context, privateApi);
        // Any non-zero environment marks the request as testing; 0 leaves it as production.
        if (env != 0)
            propRequest.setRequestTesting(true);
        propRequest.setDeviceInfo(DeviceInfoUtils.getDeviceInfo(context));

        // request refresh
        boolean isSuccess = refreshPropertyList(propRequest);
        if (isSuccess) {
            privateApi.getMapDataManager();
        }

        return isSuccess;
    }

    @Override
    public boolean downloadPropertyData(int propertyId) {
        initCallback.onMessage(MessageType.PREPARE_PROPERTY_LIST, "Downloading Property Data");

        if (cancelled.get()) {
            return false;
        }

        // Only positive ids are downloaded; 0 and negatives fail without touching BLE.
        if (propertyId <= 0) {
            return false;
        }

        // Check if property data is already downloaded
        if (PropertyDataTable.getInstance().getDownloadStatus(propertyId).getStatus() == 3) {
            // A stored status of 3 returns true without enqueuing a download.
            return true;
        }

        // Start downloading property data and wait for the download to finish
        DownloadWaiter waiter = waiterFor(propertyId);
        try {
            boolean wasListening = bleStatusListener.isBleListening();
            if (wasListening) wirelessCallback.stopListeningBle();

            // Set before enqueue so a download that finishes before the wait starts is not missed:
            // the loop below sees false and does not block.
            waiter.downloading = true;

            PropertyDownloadManager dm = privateApi.getPropertyDownloadManager();
            // A new listener is added on every call. It wakes the waiter for this propertyId only
            // when the id it is given matches.
            dm.addListener(new PropertyDownloadManager.Listener() {
                @Override
                public final void onComplete(int completedPropertyId) {
                    if (completedPropertyId == propertyId) notifyDone();
                }

                @Override
                public final void onFail(int failedPropertyId, Exception e) {
                    if (failedPropertyId == propertyId) notifyDone();
                }

                private void notifyDone() {
                    try {
                        DownloadWaiter w;
                        synchronized (downloadWaiters) {
                            w = downloadWaiters.get(propertyId);
                        }
                        if (w != null) {
                            synchronized (w.lock) {
                                w.downloading = false;
                                w.lock.notifyAll();
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            });

            // Enqueue the download request and wait for it to complete
            dm.enqueue(propertyId);
            // The loop re-checks the flag after each wake-up, so only notifyDone ends the wait.
            // Interrupts are swallowed and waiting goes on.
            synchronized (waiter.lock) {
                while (waiter.downloading) {
                    try {
                        waiter.lock.wait();
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
            }

            if (wasListening) wirelessCallback.startListeningBle();
            synchronized (downloadWaiters) {
                downloadWaiters.remove(propertyId);
            }
            // onComplete and onFail both just wake the waiter, so success is read back from the
            // table.
            return PropertyDataTable.getInstance().isPropertyDataDownloaded(propertyId);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean downloadBuildingData(int buildingId) {
        initCallback.onMessage(MessageType.PREPARE_PROPERTY_LIST, "Downloading Building Data");

        if (cancelled.get()) {
            return false;
        }

        if (buildingId <= 0) {
            return false;
        }

        // Check if building data is already downloaded
        if (BuildingDataTable.getInstance().getDownloadStatus(buildingId).getStatus() == 3) {
            return true;
        }

        // Start downloading building data and wait for the download to finish
        // NOTE: Building data is downloaded through the property the building belongs to
        int propertyId = MapDataManager.getInstance().getPropertyIdByBuildingId(buildingId);
        DownloadWaiter waiter = waiterFor(propertyId);
        try {
            boolean wasListening = bleStatusListener.isBleListening();
            if (wasListening) wirelessCallback.stopListeningBle();

            waiter.downloading = true;

            PropertyDownloadManager dm = privateApi.getPropertyDownloadManager();
            dm.addListener(new PropertyDownloadManager.Listener() {
                @Override
                public final void onComplete(int completedPropertyId) {
                    if (completedPropertyId == propertyId) notifyDone();
                }

                @Override
                public final void onFail(int failedPropertyId, Exception e) {
                    if (failedPropertyId == propertyId) notifyDone();
                }

                private void notifyDone() {
                    DownloadWaiter w;
                    synchronized (downloadWaiters) {
                        w = downloadWaiters.get(propertyId);
                    }
                    if (w != null) {
                        synchronized (w.lock) {
                            w.downloading = false;
                            w.lock.notifyAll();
                        }
                    }
                }
            });

            // Enqueue the download request and wait for it to complete
            dm.enqueue(propertyId);
            synchronized (waiter.lock) {
                while (waiter.downloading) {
                    try {
                        waiter.lock.wait();
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
            }

            if (wasListening) wirelessCallback.startListeningBle();
            // The waiter stays in the map here; a later call for the same property reuses it and
            // resets downloading to true.
            return BuildingDataTable.getInstance().isBuildingDataDownloaded(buildingId);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Downloads the calibration data for the given buildingid.
     *
     * @param buildingID The buildingId to download calibration data for.
     * @return True if calibration is collected, false otherwise.
     */
    @Override
    public boolean downloadBuildingCalibrationHexs(int buildingID) {
        if (cancelled.get()) return false;

        boolean wasListening = bleStatusListener.isBleListening();
        if (wasListening) wirelessCallback.stopListeningBle();

        // The result of the post is returned unchanged, after BLE has been restored.
        boolean res = calibrationSync.post(buildingID);

        if (wasListening) wirelessCallback.startListeningBle();

        return res;
    }

    /**
     * Only later calls see the flag; a download already waiting is not woken by it.
     */
    public void cancel() {
        cancelled.set(true);
    }

    /**
     * DownloadWaiter is helper class to wait for a download to complete
     */
    final static class DownloadWaiter {

        final Object lock = new Object();
        /**
         * Starts true; only notifyDone sets it to false, under lock.
         */
        boolean downloading = true;
    }

    /** The property's download waiter, made on first use; the map is shared by the download threads. */
    private DownloadWaiter waiterFor(int propertyId) {
        synchronized (downloadWaiters) {
            DownloadWaiter waiter = downloadWaiters.get(propertyId);
            if (waiter == null) {
                waiter = new DownloadWaiter();
                downloadWaiters.put(propertyId, waiter);
            }
            return waiter;
        }
    }
}
