/*
 * Holds one connection history row and turns its raw values into display text. setStatus and the
 * timestamp setters store the raw value and also work out and cache the matching string, so each
 * string getter returns null until its setter has run. A later call to the same setter replaces
 * the cached text.
 */
package com.calvitia.positioning.core.models.database;

import com.calvitia.positioning.core.utils.helpers.TimeHelper;

public class ConnectionHistoryItem {

    private int propertyId;
    private String propertyName;
    private String dataType;
    private int status;

    private long collectedTimestamp;
    private long sentTimestamp;

    /**
     * These strings are derived values with no setters of their own; they only change through
     * setStatus, setCollectedTimestamp and setSentTimestamp.
     */
    private String statusString = null;
    private String collectedTimestampString = null;
    private String sentTimestampString = null;

    public int getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Picks the label by exact match on the code, for example 200 gives "Received", while a code
     * such as 404 or 0 matches no branch and falls to the last else.
     */
    public void setStatus(int status) {
        this.status = status;

        if(status == 100) {
            this.statusString = "Queued";
        }
        else if(status == 200) {
            this.statusString = "Received";
        }
        else if(status == 400) {
            this.statusString = "Failed";
        }
        //Retry later
        else if(status == 500) {
            this.statusString = "Retry Later";
        }
        else {
            this.statusString = "\u2500";
        }
        // Unknown statuses are shown as a box-drawing horizontal line

    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public long getCollectedTimestamp() {
        return collectedTimestamp;
    }

    public void setCollectedTimestamp(long collectedTimestamp) {
        this.collectedTimestamp = collectedTimestamp;
        // The collected string is recomputed on every call, with no check on the value, so even a
        // timestamp of 0 is formatted.
        this.collectedTimestampString = TimeHelper.getSimplifiedTimeDateFromTimeStamp(collectedTimestamp);
    }

    public long getSentTimestamp() {
        return sentTimestamp;
    }

    public void setSentTimestamp(long sentTimestamp) {
        this.sentTimestamp = sentTimestamp;

        // Only positive timestamps are formatted, so with 0 or a negative value the string stays
        // as it was, which is null on a fresh item.
        if(sentTimestamp > 0) {
            this.sentTimestampString = TimeHelper.getSimplifiedTimeDateFromTimeStamp(sentTimestamp);
        }
    }

    public String getStatusString() {
        return this.statusString;
    }

    public String getCollectedTimestampString() {
        return this.collectedTimestampString;
    }

    public String getSentTimestampString() {
        return this.sentTimestampString;
    }

    /**
     * Prints both the raw fields and the cached strings, so null appears for any string whose
     * setter has not run.
     */
    @Override
    public String toString()
    {
        return "ConnectionHistoryItem{" +
                "propertyId=" + propertyId +
                ", propertyName='" + propertyName + '\'' +
                ", dataType='" + dataType + '\'' +
                ", status=" + status +
                ", collectedTimestamp=" + collectedTimestamp +
                ", sentTimestamp=" + sentTimestamp +
                ", statusString='" + statusString + '\'' +
                ", collectedTimestampString='" + collectedTimestampString + '\'' +
                ", sentTimestampString='" + sentTimestampString + '\'' +
                '}';
    }
}
