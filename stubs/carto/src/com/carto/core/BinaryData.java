// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a block of bytes.
package com.carto.core;

/** A block of bytes (the content of an asset package). */
public class BinaryData {
    private final byte[] data;

    public BinaryData(byte[] data) {
        this.data = data.clone();
    }
}
