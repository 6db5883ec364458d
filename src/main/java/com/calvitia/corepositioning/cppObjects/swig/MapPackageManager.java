package com.calvitia.corepositioning.cppObjects.swig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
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

    /**
     * Merges a downloaded package into the base map layer: its bytes are appended to the base layer
     * file (this core reads no tiles, so the base layer only records what was merged into it).
     *
     * @throws IllegalStateException when no base map layer is set
     * @throws UncheckedIOException when either file can't be read or written
     */
    public void mergePackage(String path, int packageId) {
        if (baseMapLayer == null) {
            throw new IllegalStateException("no base map layer to merge package " + packageId + " into");
        }
        try (OutputStream out = new FileOutputStream(baseMapLayer, true)) {
            Files.copy(Paths.get(path), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
