/*
 * Holds one server data item: its type, building, version and still-compressed payload. The fields
 * are final, set once by the constructor and read through getters.
 */
package com.calvitia.corepositioning.cppObjects.swig;

/** One compressed data item of a building, as sent by the server. */
public class ParsedBuildingDataItem {
    private final int dataType;
    private final int buildingId;
    private final int dataVersion;
    /**
     * Stored as given; nothing here decompresses or reads the bytes.
     */
    private final ByteArray compressedData;

    public ParsedBuildingDataItem(int dataType, int buildingId, int dataVersion, ByteArray compressedData) {
        this.dataType = dataType;
        this.buildingId = buildingId;
        this.dataVersion = dataVersion;
        this.compressedData = compressedData;
    }

    public int getDataType() {
        return dataType;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public ByteArray getCompressedData() {
        return compressedData;
    }
}
