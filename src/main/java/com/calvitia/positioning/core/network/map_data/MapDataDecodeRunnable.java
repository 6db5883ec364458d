package com.calvitia.positioning.core.network.map_data;

import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.positioning.core.database.BuildingDataTable;
import com.calvitia.positioning.core.database.PropertyDataTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Decode raw map data. Runs on its own thread.
 */
public class MapDataDecodeRunnable implements Runnable {
    /**
     * Supplies the bytes, ids and type of the item, and receives each decode state.
     */
    private final TaskRunnableDecodeMethods decodeMethods;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DecodeStateTypeDef {
    }

    /**
     * @param decodeTask provides the data to decode and receives the decode state
     */
    public MapDataDecodeRunnable(final TaskRunnableDecodeMethods decodeTask) {
        decodeMethods = decodeTask;
    }

    /**
     * Stores the downloaded map data in the property or building table.
     */
    @Override
    public void run() {
        // Sets the current Thread
        decodeMethods.setDecodeThread(Thread.currentThread());

        // The buffer is fetched before the first state report and passed unchanged to whichever
        // table stores it.
        final byte[] byteBuffer = decodeMethods.getByteBuffer();

        // States reported: 0 on start, 1 on completion, -1 if anything in this block throws.
        try {
            // Reports the start (0), then checks to see that the Thread hasn't been
            // interrupted
            decodeMethods.handleDecodeState(0);
            // Checking also clears the flag. An interrupted run stops after state 0, with no table
            // write and no final state.
            if (Thread.interrupted()) {
                return;
            }

            // A type matching neither the property nor the building value stores nothing but still
            // reports state 1.
            final boolean itemIsProperty = decodeMethods.getMapDataType() == Common.MapDataType.PROPERTY
                    .swigValue();
            final boolean itemIsBuilding = decodeMethods.getMapDataType() == Common.MapDataType.BUILDING
                    .swigValue();

            if (itemIsProperty) {
                PropertyDataTable.getInstance().insertOrUpdate(
                        decodeMethods.getItemDataType(),
                        decodeMethods.getMapDataId(),
                        decodeMethods.getItemDataVersion(),
                        byteBuffer);
            } else if (itemIsBuilding) {
                // Reached only for building types; property takes precedence if both comparisons
                // matched.
                BuildingDataTable.getInstance().insertOrUpdate(
                        decodeMethods.getItemDataType(),
                        decodeMethods.getMapDataId(),
                        decodeMethods.getItemDataVersion(),
                        byteBuffer);
            }

            // completed
            decodeMethods.handleDecodeState(1);
        } catch (final Exception e) {
            // failed
            decodeMethods.handleDecodeState(-1);
        } finally {
            // Clears the Thread's interrupt flag
            Thread.interrupted();
        }
    }
}
