package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

/** The core gets its licence key through this. */
public interface LicenceRetrievalCallback {
    String getLicenceFromFile();

    boolean getLicenceFromServer(String oldLicenceKey);
}
