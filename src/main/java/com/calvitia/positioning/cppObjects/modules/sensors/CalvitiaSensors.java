/*
 * Forwards device sensor readings to the position engine. The constructor creates an
 * InertialSensorListeners that holds this object as its callback, so each reading it collects
 * comes back through addSensorData and goes on to the private API. Starting, stopping,
 * missing-sensor queries and magnetometer accuracy listeners are all passed to that same listeners
 * instance. Exceptions from start, stop and forwarding are caught and dropped, so the caller never
 * sees those failures.
 */
package com.calvitia.positioning.cppObjects.modules.sensors;

import android.content.Context;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.InertialSensorCallback;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.FloatVector;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaPrivateApi;

import java.util.List;

/**
 * Registers to accelerometer, magnetometer, gyroscope, barometer and gravity sensors to
 * provide sensor measurements for the C++ position engine.
 */
public class CalvitiaSensors implements InertialSensorCallback {

    private final CalvitiaPrivateApi privateApi;
    private final InertialSensorListeners listeners;

    /**
     * Instantiates the collection of sensors required.
     *
     * @param context The application context.
     * @param api     The private API.
     */
    public CalvitiaSensors(Context context,
                          CalvitiaPrivateApi api) {
        // privateApi is assigned before the listeners object gets a reference to this, so it is
        // already set when readings start arriving.
        privateApi = api;
        listeners = new InertialSensorListeners(context, this);
    }

    @Override
    public void startListening() {
        try {
            listeners.startListening();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void stopListening() {
        try {
            listeners.stopListening();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void addSensorData(Common.SensorType sensorType, double timestamp,
                              FloatVector sensorData, int sensorAccuracy) {
        try {
            // The listeners call this for each sensor event, with the event values copied into a
            // FloatVector. Any exception is dropped so that an engine failure does not propagate
            // back into sensor event delivery.
            privateApi.addSensorData(sensorType, timestamp, sensorData, sensorAccuracy);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Unregisters all sensor listeners.
     */
    public void unRegisterListeners() { listeners.stopListening(); }

    /**
     * Nothing is stored here: the listeners build the list of missing sensor names right away and
     * pass it to the callback once.
     */
    public void setMissingSensorsCallback(CoreApi.SensorManager.MissingSensorsCallback callback) {
        listeners.setMissingSensorsCallback(callback);
    }

    /**
     * Holds the types whose default sensor was absent when the listeners were constructed; an
     * empty list means all five are present.
     */
    public List<Common.SensorType> getMissingSensors() {
        return listeners.getMissingSensors();
    }

    /**
     * A null listener is ignored, and adding the same listener twice keeps one entry because
     * listeners are held in a set.
     */
    public void addMagnetometerAccuracyListener(CoreApi.SensorManager.MagnetometerAccuracyListener listener) {
        listeners.addMagnetometerAccuracyListener(listener);
    }
    public void removeMagnetometerAccuracyListener(CoreApi.SensorManager.MagnetometerAccuracyListener listener) {
        listeners.removeMagnetometerAccuracyListener(listener);
    }
}
