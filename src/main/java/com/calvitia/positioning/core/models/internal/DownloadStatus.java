/*
 * Holds a download state as one short code, usually one of the constants below, and prints that
 * code by name in toString. The value can be changed through setStatus. Neither the constructor
 * nor the setter checks that the value is one of the listed constants.
 */
package com.calvitia.positioning.core.models.internal;

public class DownloadStatus {
    public static final short UNKNOWN = 0;
    public static final short NOT_DOWNLOADED = 1;
    public static final short IN_PROGRESS = 2;
    public static final short DOWNLOADED = 3;
    public static final short UPDATE_AVAILABLE = 4;
    public static final short DOWNLOAD_INITIATE = 5;
    /**
     * The only negative code; the other listed codes run from 0 through 5.
     */
    public static final short DOWNLOAD_FAILED = -1;


    private short status;


    public DownloadStatus() {
        status = UNKNOWN;
    }

    public DownloadStatus(short status) {
        this.status = status;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    @Override
    public String toString() {
        String mStatus;
        switch (status) {
            case UNKNOWN:
                mStatus = "UNKNOWN";
                break;
            case NOT_DOWNLOADED:
                mStatus = "NOT_DOWNLOADED";
                break;
            case IN_PROGRESS:
                mStatus = "IN_PROGRESS";
                break;
            case DOWNLOADED:
                mStatus = "DOWNLOADED";
                break;
            case UPDATE_AVAILABLE:
                mStatus = "UPDATE_AVAILABLE";
                break;
            case DOWNLOAD_INITIATE:
                mStatus = "DOWNLOAD_INITIATE";
                break;
            case DOWNLOAD_FAILED:
                mStatus = "DOWNLOAD_FAILED";
                break;
            // Any code outside the listed constants prints with an empty name; for example, status
            // 7 gives DownloadStatus{mStatus=}.
            default:
                mStatus = "";
        }
        return "DownloadStatus{" +
                "mStatus=" + mStatus +
                '}';
    }
}
