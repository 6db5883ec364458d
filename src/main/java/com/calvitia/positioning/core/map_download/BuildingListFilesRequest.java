/*
 * A Builder reads the licence and user ids once, when it is made, and then takes one building and
 * its stored version per addBuilding call. build copies the building list, so adding buildings to
 * the same builder later does not change a request that was already built.
 */
package com.calvitia.positioning.core.map_download;

import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.cppObjects.modules.network.Login.AuthenticationManager;

import java.util.ArrayList;
import java.util.List;

/** Body of POST MapData/BuildingListFiles/: the buildings to update, with the data version stored for each. */
class BuildingListFilesRequest {

    /**
     * Taken from the SDK api, while loginLicenceId comes from the authentication manager, so the
     * two can differ.
     */
    private final String licenceId;
    private final String loginLicenceId;
    private final String userId;
    private final List<Building> buildings;

    private BuildingListFilesRequest(Builder builder) {
        this.licenceId = builder.licenceId;
        this.loginLicenceId = builder.loginLicenceId;
        this.userId = builder.userId;
        this.buildings = new ArrayList<>(builder.buildings);
    }

    private static class Building {
        private final int buildingId;
        private final int dataVersion;

        Building(int buildingId, int dataVersion) {
            this.buildingId = buildingId;
            this.dataVersion = dataVersion;
        }
    }

    static class Builder {
        private final String licenceId;
        private final String loginLicenceId;
        private final String userId;
        private final List<Building> buildings = new ArrayList<>();

        /**
         * The three ids are read here, not in build, so a builder keeps the values it saw when it
         * was created.
         */
        Builder(CalvitiaPrivateApi api, AuthenticationManager authManager) {
            this.licenceId = api.getLicenceId();
            this.loginLicenceId = authManager.getLicenceId();
            this.userId = api.getUserId();
        }

        /**
         * dataVersion is the version stored on the device, 0 or below when nothing is stored.
         */
        Builder addBuilding(int buildingId, int dataVersion) {
            // Buildings stay in call order and are not merged, so adding the same id twice sends
            // two entries.
            buildings.add(new Building(buildingId, dataVersion));
            return this;
        }

        BuildingListFilesRequest build() {
            return new BuildingListFilesRequest(this);
        }
    }
}
