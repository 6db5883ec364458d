package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.FloatVector;

/** The core starts and stops the inertial sensors through this. */
public interface InertialSensorCallback {
    void startListening();

    void stopListening();

    void addSensorData(Common.SensorType type, double timestamp, FloatVector data, int accuracy);
}
