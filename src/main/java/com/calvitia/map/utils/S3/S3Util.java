package com.calvitia.map.utils.S3;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

/** Access to the S3 bucket that holds the map's tile packages. */
public class S3Util {
    /** The transfer utility for the tile packages' bucket. */
    public TransferUtility getTransferUtility(Context context) {
        throw new UnsupportedOperationException("tile packages: S3 transfers");
    }
}
