/*
 * Queues packages handed over by the native bridge into a local unsent-data table and then asks
 * the sync manager to upload them. Each of the four callbacks takes the entry stored under the
 * given building id from the map. It stores that entry with a fixed numeric code (100, 400, 500 or
 * 600) and the no-calibration mode, then requests a sync. If the map is null or has no entry for
 * that building, nothing is stored and no sync is requested.
 */
package com.calvitia.positioning.cppObjects.modules.analytics;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AnalyticsCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AnalyticsSessionCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.CppInternalStateCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.MobileAnalyticsCallback;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.ObjectDataMap;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.database.SyncManager;
import com.calvitia.positioning.core.database.UnsentDataTable;

public class CalvitiaAnalytics implements AnalyticsCallback, AnalyticsSessionCallback, CppInternalStateCallback, MobileAnalyticsCallback{

    private final CalvitiaPrivateApi api;
    private final SyncManager syncManager;
    private final UnsentDataTable unsentDataTable;

    public CalvitiaAnalytics(CalvitiaPrivateApi api, SyncManager syncManager) {
        this.api = api;
        this.syncManager = syncManager;
        // The table is built from the same api that every sync request is later made with.
        this.unsentDataTable = new UnsentDataTable(api);
    }

    @Override
    public void sendAnalyticsSessionPackage(int buildingId, ObjectDataMap objectDataMap) {
        // The entry is looked up by building id, so a map holding only other buildings' data is
        // dropped here without any error.
        if (objectDataMap != null && objectDataMap.containsKey(buildingId)) {
            // Code 600 keeps these rows apart from those written by the other three callbacks,
            // which use 100, 400 and 500.
            unsentDataTable.insertData( buildingId, 600, Common.CalibrationMode.NO_CALIBRATION.swigValue(), objectDataMap.get(buildingId));
            // The sync is requested only after the insert, so the upload can pick up the row just
            // written.
            syncManager.requestSync(api);
        }
    }

    @Override
    public void sendAnalyticsPackage(int buildingId, ObjectDataMap objectDataMap) {
        if(objectDataMap!=null &&objectDataMap.containsKey(buildingId)){
            unsentDataTable.insertData(buildingId, 100, Common.CalibrationMode.NO_CALIBRATION.swigValue(), objectDataMap.get(buildingId));
            syncManager.requestSync(api);
        }
    }

    @Override
    public void sendCppInternalStatePackage(int buildingId, ObjectDataMap objectDataMap) {
        if(objectDataMap!=null&&objectDataMap.containsKey(buildingId)){
            unsentDataTable.insertData(buildingId, 400, Common.CalibrationMode.NO_CALIBRATION.swigValue(), objectDataMap.get(buildingId));
            syncManager.requestSync(api);
        }
    }

    @Override
    public void sendMobileAnalyticsPackage(int buildingId, ObjectDataMap objectDataMap) {
        if(objectDataMap!=null&& objectDataMap.containsKey(buildingId)){
            unsentDataTable.insertData(buildingId,500,Common.CalibrationMode.NO_CALIBRATION.swigValue(), objectDataMap.get(buildingId));
            syncManager.requestSync(api);
        }
    }
}
