package com.calvitia.map.utils.S3;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.calvitia.map.R;
import com.calvitia.positioning.core.utils.common.Params;

/**
 * Access to the S3 bucket that holds the map's tile packages. The bucket is reached at the SDK's
 * backend base URL (Params, the app's one server setting), path-style
 * ({@code <base URL>/<bucket>/<key>}), with anonymous (unsigned) requests; the bucket's name is the
 * string resource calvitia_map_packages_bucket.
 */
public class S3Util {
    /**
     * The transfer utility for the tile packages' bucket. It also starts the SDK's TransferService,
     * which pauses transfers while the network is lost and resumes them after; the service's
     * network-loss handler is made here already, since the first transfer starts before Android
     * creates the service.
     */
    public TransferUtility getTransferUtility(Context context) {
        Context appContext = context.getApplicationContext();
        if (Params.fileDataUrl == null) {
            Params.initialize(appContext);
        }
        AmazonS3Client s3Client = new AmazonS3Client(new AnonymousAWSCredentials());
        s3Client.setEndpoint(Params.fileDataUrl);
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

        TransferNetworkLossHandler.getInstance(appContext);
        appContext.startService(new Intent(appContext, TransferService.class));

        return TransferUtility.builder()
                .context(appContext)
                .s3Client(s3Client)
                .defaultBucket(appContext.getString(R.string.calvitia_map_packages_bucket))
                .build();
    }
}
