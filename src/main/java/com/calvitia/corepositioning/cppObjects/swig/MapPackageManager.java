package com.calvitia.corepositioning.cppObjects.swig;

import java.util.HashMap;
import java.util.Map;

/** Tracks the download state of map tile packages and the base map layer they merge into. */
public class MapPackageManager {
    public enum PackageStatus {
        eUnknown,
        eFailed,
        eInProgress,
        eDownloaded;

        public final int swigValue() {
            return ordinal();
        }
    }

    private final Map<Integer, PackageStatus> statuses = new HashMap<>();
    private String baseMapLayer;

    public PackageStatus getPackageStatus(int packageId) {
        PackageStatus status = statuses.get(packageId);
        return status != null ? status : PackageStatus.eUnknown;
    }

    public void updatePackageStatus(int packageId, PackageStatus status) {
        statuses.put(packageId, status);
    }

    public void setBaseMapLayer(String path) {
        this.baseMapLayer = path;
    }

    public void mergePackage(String path, int packageId) {
        throw new UnsupportedOperationException("map packages");
    }
}
