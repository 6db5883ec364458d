/*
 * Downloads map tile packages with the AWS S3 TransferUtility and merges them into a
 * MapPackageManager, tracking each package's status so no download starts while one is in progress
 * or already done. sharedInstance creates one downloader on first call, copies the bundled empty
 * base layer to external storage and registers it as the base map layer; later calls only replace
 * the Context. downloadFile creates the local file, starts the transfer, records the transfer id
 * in packageMap and marks the package in progress. DownloadListener merges a completed file on a
 * background thread, then records success and posts onComplete to the main thread, or marks the
 * package failed.
 */
package com.calvitia.map.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.calvitia.corepositioning.cppObjects.swig.MapPackageManager;
import com.calvitia.map.utils.S3.S3Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class MapPackageDownloader {
    public static final String TAG = "MapPackageDownloader";
    /**
     * Remote key used when the property id is -1; it also identifies base-layer completions in
     * onPackageMerged.
     */
    private static String BASELAYER_FILE_NAME = "baselayer_canada.mbtiles";
    /**
     * Bundled asset copied to the external files directory; getBaseLayerPath returns the path of
     * that copy.
     */
    private static String EMPTY_BASELAYER = "baselayer.mbtiles";
    private Context context;
    private final MapPackageDownloaderListener listener;

    /**
     * Key in CALVITIA_PREFERENCES, set to true after the base layer merges, so
     * downloadBaseMapLayer skips it later.
     */
    private static final String pref_baseLayer_downloaded = "baselayerdownloaded";
    private static MapPackageDownloader packageDownloader;
    private static TransferUtility transferUtility;
    private SyncPackageManager packageManager;
    /**
     * Maps a transfer id to its key and package id, guarded by synchronizing on the map because
     * downloadFile and transfer callbacks can run on different threads; an entry is removed on
     * failure or after its merge.
     */
    private HashMap<Integer,PendingDownload> packageMap;

    static final class PendingDownload {
        public String fileName;
        public int packageId;

        public PendingDownload(String name, int id) {
            this.fileName = name;
            this.packageId = id;
        }
    }

    public static String getBaseLayerPath(Context ctx) {
        return ctx.getExternalFilesDir(null) + File.separator + EMPTY_BASELAYER;
    }

    /*
    A thread-safe wrapper for the MapPackage manager
     */
    static class SyncPackageManager extends MapPackageManager {
        public SyncPackageManager() {
        }
        /**
         * These four overrides share the wrapper's monitor, so a merge running on a merge thread
         * blocks status reads and updates until it returns.
         */
        @Override
        public synchronized MapPackageManager.PackageStatus getPackageStatus(int packageId) {
            return super.getPackageStatus(packageId);
        }
        @Override
        public synchronized void updatePackageStatus(int packageId, MapPackageManager.PackageStatus status) {
            super.updatePackageStatus(packageId, status);
        }
        @Override
        public synchronized void setBaseMapLayer(String path) {
            super.setBaseMapLayer(path);
        }
        @Override
        public synchronized void mergePackage(String path, int packageId) {
            super.mergePackage(path,packageId);
        }
    }

    private MapPackageDownloader(MapPackageDownloaderListener listener) {
        this.listener = listener;
        packageManager = new SyncPackageManager();
        packageMap = new HashMap<>();
    }

    public interface MapPackageDownloaderListener {
        void onComplete();
    }


    /**
     * Only the first caller's listener is kept; later listeners are ignored.
     */
    public static MapPackageDownloader sharedInstance(Context context, MapPackageDownloaderListener listener) {
        if (packageDownloader == null) {
            packageDownloader = new MapPackageDownloader(listener);
            packageDownloader.context = context;

            // copy the empty baselayer file to sdcard once
            packageDownloader.moveEmptyTilesLayerToSDCard();

            // Static and created once, then shared by every download.
            transferUtility = new S3Util().getTransferUtility(context);

        } else {
            packageDownloader.context = context;
        }

        return packageDownloader;
    }

    public void downloadBaseMapLayer() {
        SharedPreferences sharedPref = context.getSharedPreferences("CALVITIA_PREFERENCES", Context.MODE_PRIVATE);
        boolean downloaded = sharedPref.getBoolean(pref_baseLayer_downloaded, false);
        // -1 stands for the base layer throughout this class.
        if (!downloaded)
            downloadFile(-1);
    }


    public void checkMapForProperty(int id) {

        MapPackageManager.PackageStatus packageStatus = packageManager.getPackageStatus(id);

       // Only unknown or failed packages start a download.
       if ((packageStatus == MapPackageManager.PackageStatus.eUnknown) ||
               (packageStatus == MapPackageManager.PackageStatus.eFailed)) {
           downloadFile(id);
       }
    }

    public void downloadFile(int propertyId) {
        // For example, id 42 gives "42.mbtiles".
        String downloadFileName = propertyId == -1
                ? BASELAYER_FILE_NAME
                : String.valueOf(propertyId) + ".mbtiles";

        MapPackageManager.PackageStatus packageStatus = packageManager.getPackageStatus(propertyId);

        if (packageStatus != MapPackageManager.PackageStatus.eInProgress &&
                packageStatus != MapPackageManager.PackageStatus.eDownloaded) { // download starts only once
            File file = new File(context.getExternalFilesDir(null) + File.separator + downloadFileName);
            // An old file is deleted so the download starts fresh; if the delete fails, the method
            // returns with the status unchanged.
            if (file.exists() && !file.delete()) {
                return;
            }

            try {
                file.createNewFile();
                TransferObserver tobserver = transferUtility.download(downloadFileName, file, new DownloadListener());

                // observers go to packageMap for tracking down
                synchronized (packageMap) {
                    // The transfer's key is stored so the local path can be rebuilt when the
                    // transfer completes.
                    packageMap.put(tobserver.getId(), new PendingDownload(tobserver.getKey(), propertyId));
                }

                // notify that we've started the download process
                packageManager.updatePackageStatus(propertyId, MapPackageManager.PackageStatus.eInProgress);

            } catch (Exception ex) {
            }
        }
    }

    final class DownloadListener implements TransferListener, Serializable {
        @Override
        public final void onStateChanged(int id, TransferState newState) {

            PendingDownload pendingPackage;
            synchronized (packageMap) {
                pendingPackage = packageMap.get(id);
            }
            if (pendingPackage == null)
                return;

            if (newState == TransferState.COMPLETED) {
                // Rebuilds the same path that downloadFile wrote to.
                mergeDownloadedPackage(context.getExternalFilesDir(null) + File.separator + pendingPackage.fileName,
                        pendingPackage.packageId, (result) -> {
                    onPackageMerged(pendingPackage, id, result);
                });
            } else if (newState == TransferState.FAILED) {
                // Notify the downloader that the file failed.
                packageManager.updatePackageStatus(pendingPackage.packageId, MapPackageManager.PackageStatus.eFailed);

                // automatically restart the baselayer download
                if (pendingPackage.packageId == -1)
                    downloadBaseMapLayer();

                synchronized (packageMap) {
                    packageMap.remove(id);
                }
            }
        }

        /**
         * Runs on the merge thread.
         */
        private void onPackageMerged(PendingDownload pendingPackage, int id, Boolean result) {
            if (!result) {
                packageManager.updatePackageStatus(pendingPackage.packageId, MapPackageManager.PackageStatus.eFailed);
                synchronized (packageMap) {
                    packageMap.remove(id);
                }
                return;
            }
            // The base layer is recognized by its file name; its package id is -1.
            if (pendingPackage.fileName.equals(BASELAYER_FILE_NAME)) {
                SharedPreferences sharedPref = context.getSharedPreferences("CALVITIA_PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(pref_baseLayer_downloaded, true);
                editor.apply();
            }

            // Notify the downloader that that we've successfully downloaded the package.
            packageManager.updatePackageStatus(pendingPackage.packageId, MapPackageManager.PackageStatus.eDownloaded);

            // Posting to the main looper makes the listener run on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(listener::onComplete);

            synchronized (packageMap) {
                packageMap.remove(id);
            }
        }

        @Override
        public final void onProgressChanged(int id, long current, long total) {

        }

        @Override
        public final void onError(int id, Exception ex) {
        }
    }

    private void moveEmptyTilesLayerToSDCard() {

        // Without external storage, no copy is made and no base map layer is set.
        if (context == null || context.getExternalFilesDir(null) == null) {
            return;
        }

        String destinationFolder = Objects.requireNonNull(this.context.getExternalFilesDir(null)).toString();

        try {
            copyAssetToSDCard(this.context.getAssets(), EMPTY_BASELAYER, destinationFolder);
            // Registered after a successful copy, and also when an earlier copy already exists.
            packageManager.setBaseMapLayer(this.context.getExternalFilesDir(null) + File.separator + EMPTY_BASELAYER);

        } catch (IOException e) {
            Log.e(TAG, "Could not copy the empty base layer", e);
        }
    }

    private void copyAssetToSDCard(AssetManager mgr, String fileName, String folder) throws IOException {
        // The stream is opened before the existence check, so the early return must close it.
        InputStream inputStream = mgr.open(fileName);
        File outFile = new File (folder, fileName);

        if (outFile.exists()) {
            inputStream.close();
            return;
        }

        try (InputStream in = inputStream; OutputStream myOutput = new FileOutputStream(outFile)) {
            copyFile(in, myOutput);
            myOutput.flush();
        } catch (IOException e) {
            // Removes a partial copy so the next exists check does not skip a truncated file.
            outFile.delete();
            throw e;
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Copies in 1 KB chunks until read returns -1 at end of stream.
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    // Merges the downloaded package on a background thread
    // Once merge is complete then call the lambda with the merge result
    private void mergeDownloadedPackage(String fileName, int packageId, Consumer<Boolean> completeLambda) {
        // Each merge gets its own executor; shutdown still lets the submitted task finish. Merges
        // of different packages can overlap, but they wait for each other on the
        // SyncPackageManager monitor.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                packageManager.mergePackage(fileName, packageId);
                completeLambda.accept(true);

            } catch (Exception e) {
                // Any exception from the merge is reported as false, which marks the package
                // failed.
                completeLambda.accept(false);
            }
        });
        executor.shutdown();
    }
}
