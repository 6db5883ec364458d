/*
 * Holds one pending upload: its target URL, raw payload bytes, property id, data type and
 * timestamp. The setters store values as given, with no checks, and the getters return them
 * unchanged.
 */
package com.calvitia.positioning.core.models.database;

public class UnsentDataItem {

    private String url;
    private byte[] objectData;
    private int propertyId;
    private int dataType;
    private long timestamp;

    public int getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(int propertyId)
    {
        this.propertyId = propertyId;
    }

    public int getDataType()
    {
        return dataType;
    }

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * The array is kept by reference, so changing it later also changes the stored payload.
     */
    public void setObjectData(byte[] objectData)
    {
        this.objectData = objectData;
    }

    public String getUrl()
    {
        return url;
    }

    public byte[] getObjectData()
    {
        return objectData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
