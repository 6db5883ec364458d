package com.calvitia.positioning.core.network.gets;

import com.calvitia.positioning.CalvitiaPrivateApi;

/** Blocking download of a building's calibration data. */
public class GetUpdatedCalibrationDataSync {

    private final CalvitiaPrivateApi api;

    public GetUpdatedCalibrationDataSync(CalvitiaPrivateApi api) {
        this.api = api;
    }

    public boolean post(int buildingId) {
        throw new UnsupportedOperationException("calibration data download: the endpoint is not defined yet");
    }
}
