package com.calvitia.corepositioning.cppObjects.swig;

/** The core's licence state. */
public class LicenceManager {
    private volatile String licenceId = "";

    /** The id of the verified licence, "" until the licence is verified. */
    public String getLicenceId() {
        return licenceId;
    }

    void setLicenceId(String licenceId) {
        this.licenceId = licenceId;
    }
}
