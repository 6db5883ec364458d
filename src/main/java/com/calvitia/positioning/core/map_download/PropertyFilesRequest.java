/*
 * A Builder reads the licence ids, the user id and the SDK version name once, when it is made. The
 * chained setters fill in the property and its stored version, and build copies all six values
 * into the request.
 */
package com.calvitia.positioning.core.map_download;

import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.cppObjects.modules.network.Login.AuthenticationManager;
import com.calvitia.positioning.util.CalvitiaLibraryVersion;

/** Body of POST MapData/PropertyFiles/: the property and the data version stored on the device. */
class PropertyFilesRequest {

    /**
     * Stays 0 when setMapDataId is never called, because build checks nothing.
     */
    private final int mapDataId;
    /**
     * Stays 0 when setCurrentVersion is never called, the same value the storage code uses for
     * data that was never downloaded.
     */
    private final int currentVersion;
    private final String licenceId;
    private final String loginLicenceId;
    private final String userId;
    private final String sdkVersion;

    private PropertyFilesRequest(Builder builder) {
        this.mapDataId = builder.mapDataId;
        this.currentVersion = builder.currentVersion;
        this.licenceId = builder.licenceId;
        this.loginLicenceId = builder.loginLicenceId;
        this.userId = builder.userId;
        this.sdkVersion = builder.sdkVersion;
    }

    static class Builder {
        private int mapDataId;
        private int currentVersion;
        private final String licenceId;
        private final String loginLicenceId;
        private final String userId;
        private final String sdkVersion;

        /**
         * The version name is taken from the library version object passed in, so the request
         * reports the SDK build that sends it.
         */
        Builder(CalvitiaPrivateApi api, AuthenticationManager authManager, CalvitiaLibraryVersion libraryVersion) {
            this.licenceId = api.getLicenceId();
            this.loginLicenceId = authManager.getLicenceId();
            this.userId = api.getUserId();
            this.sdkVersion = libraryVersion.getVersionName();
        }

        Builder setMapDataId(int mapDataId) {
            this.mapDataId = mapDataId;
            return this;
        }

        Builder setCurrentVersion(int currentVersion) {
            this.currentVersion = currentVersion;
            return this;
        }

        /**
         * The setters can be called in any order or more than once, and the last value set is the
         * one used.
         */
        PropertyFilesRequest build() {
            return new PropertyFilesRequest(this);
        }
    }
}
