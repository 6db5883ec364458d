// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a zipped style package.
package com.carto.utils;

import com.carto.core.BinaryData;

/** The bytes of a zipped style package (kept, not read). */
public class ZippedAssetPackage {
    private final BinaryData data;

    public ZippedAssetPackage(BinaryData data) {
        this.data = data;
    }

    /** Releases the native object; there is none here. */
    public void delete() {
    }
}
