/*
 * Pairs an integer capture id with a raw byte payload; the getter returns the same array reference
 * that the setter stored.
 */
package com.calvitia.positioning.core.models.database;

public class DataCaptureItem {

    private int dataCaptureId;
    private byte[] objectData;

    public int getDataCaptureId()
    {
        return dataCaptureId;
    }

    public void setDataCaptureId(int dataCaptureId)
    {
        this.dataCaptureId = dataCaptureId;
    }

    public byte[] getObjectData() {
        return objectData;
    }

    public void setObjectData(byte[] objectData) {
        this.objectData = objectData;
    }

}
