/*
 * Runs GetDataCaptureListSync.postRequest on an AsyncTask background thread and hands the
 * resulting array to the listener. Only the first request passed to execute is used. The listener
 * is called on the background thread rather than the main thread, receives null on failure, and
 * must be set before execute.
 */
package com.calvitia.positioning.core.network.gets;

import android.os.AsyncTask;

import com.calvitia.positioning.core.models.Requests.DataCaptureListRequest;
import com.calvitia.positioning.core.models.beans.DataCaptureInfo;

public class GetDataCaptureListAsync  extends AsyncTask<DataCaptureListRequest, Void, Void> {
    private DataCaptureListListener listener = null;
    private GetDataCaptureListSync getSync = new GetDataCaptureListSync();


    public void setListener(DataCaptureListListener listener) {
        this.listener = listener;
    }


    @Override
    protected Void doInBackground(DataCaptureListRequest... requests) {
        // Calling execute with no requests throws ArrayIndexOutOfBoundsException here, outside the
        // try.
        DataCaptureListRequest request = requests[0];

        try {
            DataCaptureInfo[] dataCaptureInfoArr = getSync.postRequest(request);
            if (listener != null) {
                listener.onDataCaptureListReady(dataCaptureInfoArr);
            }
        } catch (Exception ex) {

            if (listener != null) {
                listener.onDataCaptureListReady(null);
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }


    public interface DataCaptureListListener {
        void onDataCaptureListReady(DataCaptureInfo[] dataCaptureInfoArr);

    }
}
