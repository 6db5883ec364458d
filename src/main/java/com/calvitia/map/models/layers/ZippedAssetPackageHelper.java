/*
 * Reads one file from the app's assets fully into memory and wraps the bytes as a Carto
 * ZippedAssetPackage, returned inside a small holder. The one-argument overload supplies the
 * default asset name "calvitia.zip". A read failure ends in an IllegalStateException, not a null
 * result.
 */
package com.calvitia.map.models.layers;

import android.content.Context;

import com.carto.core.BinaryData;
import com.carto.utils.ZippedAssetPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZippedAssetPackageHelper {
    public static ZippedAssetPackageHelper.AssetPackageHolder loadAssetPackageHolder(Context context) {
        return loadAssetPackageHolder(context, "calvitia.zip");
    }

    public static ZippedAssetPackageHelper.AssetPackageHolder loadAssetPackageHolder(Context context, String assetName) {
        InputStream inputStream = null;

        try {
            // The whole file is copied in 8192-byte chunks into a byte array because the package
            // is built from a single BinaryData buffer.
            inputStream = context.getAssets().open(assetName);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream, and writing exactly count bytes stops a short
            // final chunk from adding stale buffer contents.
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            byte[] inputData = outputStream.toByteArray();
            BinaryData binaryData = new BinaryData(inputData);
            ZippedAssetPackage assetPackage = new ZippedAssetPackage(binaryData);
            return new ZippedAssetPackageHelper.AssetPackageHolder(assetPackage);
        } catch (IOException e) {
        } finally {
            // Runs on both the return path and the IOException path; an error while closing is
            // ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }

        }

        // Reached only after an IOException was caught, because the try block otherwise returns.
        throw new IllegalStateException("asset file could not be loaded");
    }

    /**
     * Package-private holder whose field is read directly by code in the same package.
     */
    static class AssetPackageHolder {
        ZippedAssetPackage assetPackage;

        AssetPackageHolder(ZippedAssetPackage assetPackage) {
            this.assetPackage = assetPackage;
        }
    }
}
