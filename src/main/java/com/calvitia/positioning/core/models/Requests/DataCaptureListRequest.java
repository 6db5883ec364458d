package com.calvitia.positioning.core.models.Requests;

/** Body of POST DataCapture/GetPackageList/. */
public class DataCaptureListRequest {

    /**
     * Replaces the calibration host when not null; not part of the body.
     */
    private transient String customHostUrl;

    public String getCustomHostUrl() {
        return customHostUrl;
    }
}
