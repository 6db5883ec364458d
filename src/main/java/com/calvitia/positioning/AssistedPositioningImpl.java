package com.calvitia.positioning;

import com.calvitia.corepositioning.cppObjects.swig.AssistPosInputType;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SelectNearbyEntityList;
import com.calvitia.positioning.core.network.property_metadata.StringsHelper;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.ZoneChangeConfirmation;
import com.calvitia.positioning.interfaces.SelectNearbyEntityListCallback;

import java.util.function.Consumer;

/**
 * Provides access to methods related to assisted positioning mode
 *
 */
public class AssistedPositioningImpl {

    /**
     * Every method looks up the private API through coreApi on each call, so whether the core
     * service is initialized is checked per call.
     */
    private final CalvitiaCoreApi coreApi;

    AssistedPositioningImpl(CalvitiaCoreApi coreApi) {
        this.coreApi = coreApi;
    }

    /**
     * This method should be used to set the location data selected by the user
     *
     * @param inputType input type
     * @param selectedCurrentLocation location data selected by the user
     */
    public void setAssistPosSelectedCurrentLocation(AssistPosInputType inputType, MercatorZone selectedCurrentLocation) {
        StringsHelper.asString(selectedCurrentLocation);
        // If the core service is not initialized, the selection is dropped silently. The caller
        // gets no error and nothing is queued for later.
        try {
            coreApi.getCalvitiaPrivateApi().setAssistPosSelectedCurrentLocation(inputType, selectedCurrentLocation);
        } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException ignored) { }
    }

    /**
     * This method should be used to set floor information of the place where the user is located
     *
     * @param selectedFloorIndex floor index
     */
    public void setAssistPosSelectedFloor(int selectedFloorIndex) {
        // The floor index is passed on without any range check.
        try {
            coreApi.getCalvitiaPrivateApi().setAssistPosSelectedFloor(selectedFloorIndex);
        } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException ignored) { }
    }

    /**
     * This method should be used to set the environment of the place where the user is located
     *
     * @param selectedNearbyEntity location data selected by the user
     */
    public void setAssistPosSelectedNearbyEntity(EntityZone selectedNearbyEntity) {
        try {
            coreApi.getCalvitiaPrivateApi().setAssistPosSelectedNearbyEntity(selectedNearbyEntity);
        } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException ignored) { }
    }

    /**
     * This method should be used to get a list with places close to the place where the user is located
     *
     * @param floorZoneUid floor zone UID
     * @return categorized list of locations close to the place where the user is located, or null
     */
    public SelectNearbyEntityList getSelectNearbyEntityList(int floorZoneUid) {
        // Returns null instead of throwing when the service is not initialized, so callers must
        // null-check the result even for a valid floorZoneUid.
        try {
            return coreApi.getCalvitiaPrivateApi().getSelectNearbyEntityList(floorZoneUid);
        } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException e) {
            return null;
        }
    }

    /**
     * This method should be used to pass {@link SelectNearbyEntityListCallback} implementation to
     * core when we want this callback to be called to notify it with a {@link SelectNearbyEntityList}
     *
     * @param callback callback is called when a {@link SelectNearbyEntityList} is available for the client to
     * provide it to user so they can select place location they are in
     */
    public void setSelectNearbyEntityListCallback(SelectNearbyEntityListCallback callback) {
        // The callback is not registered if the service is not initialized yet, and the caller is
        // not told. Call this again after initialization.
        try {
            coreApi.getCalvitiaPrivateApi().setSelectNearbyEntityListCallback(callback);
        } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException ignored) { }
    }

    /**
     * This method should be used to register the callback listener which is called when the zone is changed
     * @param listener {@link ZoneChangeConfirmationListener} callback listener
     */
    public void addZoneChangeConfirmationListener(ZoneChangeConfirmationListener listener) {
        // The listener is not registered if the service is not initialized yet, and the caller is
        // not told.
        try {
            coreApi.getCalvitiaPrivateApi().addZoneChangeConfirmationListener(listener);
        } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException ignored) { }
    }

    /**
     * This method should be used to remove {@link ZoneChangeConfirmationListener} listener
     * @param listener {@link ZoneChangeConfirmationListener} callback listener
     */
    public void removeZoneChangeConfirmationListener(ZoneChangeConfirmationListener listener) {
        try {
            coreApi.getCalvitiaPrivateApi().removeZoneChangeConfirmationListener(listener);
        } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException ignored) { }
    }

    /**
     * This is a plain Consumer, so a lambda taking a ZoneChangeConfirmation can be passed as a
     * listener.
     */
    public interface ZoneChangeConfirmationListener extends Consumer<ZoneChangeConfirmation> {

    }
}
