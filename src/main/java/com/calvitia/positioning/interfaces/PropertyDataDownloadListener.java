package com.calvitia.positioning.interfaces;

import com.calvitia.corepositioning.cppObjects.swig.CppPropertyData;

/** Follows the download and loading of a property's map data. */
public interface PropertyDataDownloadListener {
    void onPropertyDataReady(CppPropertyData propertyData);

    void onPropertyDataProgress(int downloadPercentage, int loadingPercentage);
}
