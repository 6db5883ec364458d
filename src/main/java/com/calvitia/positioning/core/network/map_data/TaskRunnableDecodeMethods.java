package com.calvitia.positioning.core.network.map_data;

/** What a MapDataDecodeRunnable reads its item from and reports its decode state to. */
public interface TaskRunnableDecodeMethods {

    void setDecodeThread(Thread thread);

    byte[] getByteBuffer();

    /**
     * 0 started, 1 completed, -1 failed.
     */
    void handleDecodeState(int state);

    int getMapDataType();

    int getItemDataType();

    int getMapDataId();

    int getItemDataVersion();
}
