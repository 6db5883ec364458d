/*
 * Subclasses receive either the loaded property data or an error code with its message.
 */
package com.calvitia.corepositioning.cppObjects.swig;

/** Answer of MapDataManager.getOrDownloadPropertyDataAsync. */
public abstract class NativePropertyDataCallback {
    public abstract void onPropertyDataReady(CppPropertyData propertyData);

    public abstract void onPropertyDataFailure(int errorCode, String errorMsg);
}
