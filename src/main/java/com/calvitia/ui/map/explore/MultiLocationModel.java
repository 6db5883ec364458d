/*
 * Holds one row of a multi-location list: the zone, the search entity's name, building and floor
 * names, an optional distance from the user, and a nearby landmark name kept in LiveData. The
 * plain fields are set while the list is built and read when a row binds. The landmark name is
 * filled in later from background threads and reaches observing rows through the LiveData.
 */
package com.calvitia.ui.map.explore;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.calvitia.positioning.coreObjects.EntityZone;

public class MultiLocationModel {
    private String searchEntityName;
    private String buildingName;
    private String floorName;
    private final MutableLiveData<String> nearByLandmarkName = new MutableLiveData<>();
    /**
     * Null means no distance is known. Rows then show an empty distance, and getNearestItem ranks
     * the row after every row that has a distance.
     */
    private Float distanceFromUser = null;

    public String getSearchEntityName() {
        return searchEntityName;
    }

    public void setSearchEntityName(String searchEntityName) {
        this.searchEntityName = searchEntityName;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    /**
     * Returned as the mutable holder so adapter rows can add and remove their observers on it
     * directly.
     */
    public MutableLiveData<String> getNearByLandmarkName() {
        return nearByLandmarkName;
    }

    private void postNearByLandmarkName(String nearByLandmarkName) {
        this.nearByLandmarkName.postValue(nearByLandmarkName);
    }

    /**
     * Can be called from any thread. The value is handed to the main looper and then posted again,
     * so observers see it on a later pass of the main thread.
     */
    public void setNearByLandmarkName(String nearByLandmarkName) {
        // post the landmark name from the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> this.postNearByLandmarkName(nearByLandmarkName));
    }

    public Float getDistanceFromUser() {
        return distanceFromUser;
    }

    public void setDistanceFromUser(float distanceFromUser) {
        this.distanceFromUser = distanceFromUser;
    }

    private EntityZone entityZone;

    public void setEntityZone(EntityZone entityZone) {
        this.entityZone = entityZone;
    }

    public EntityZone getEntityZone() {
        return entityZone;
    }

    @Override
    public String toString() {
        return "MultiLocationModel{" +
                "searchEntityName='" + searchEntityName + '\'' +
                ", buildingName='" + buildingName + '\'' +
                ", floorName='" + floorName + '\'' +
                ", nearByLandmarkName='" + nearByLandmarkName.getValue() + '\'' +
                ", distanceFromUserFuture='" + distanceFromUser + '\'' +
                ", entityZone=" + entityZone +
                '}';
    }
}
