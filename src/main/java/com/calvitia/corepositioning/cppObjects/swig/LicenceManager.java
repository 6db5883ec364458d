package com.calvitia.corepositioning.cppObjects.swig;

/** The core's licence state. */
public class LicenceManager {
    public String getLicenceId() {
        throw new UnsupportedOperationException("licence");
    }
}
