package com.calvitia.positioning.cppObjects.modules.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.FloatVector;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class get inertial sensor data from the Android platform and containing the listeners:
 *   Accelerometer
 *   Magnetometer
 *   Gyroscope
 *   Barometer
 *   Gravity
 */
public class InertialSensorListeners {

    /**
     * The sensor delay query interval.
     */
    private int sensorDelay = SensorManager.SENSOR_DELAY_FASTEST;
    /**
     * The barometer is registered at SENSOR_DELAY_NORMAL, while the other four sensors use
     * sensorDelay, which is the fastest rate.
     */
    private final int barometerDelay = SensorManager.SENSOR_DELAY_NORMAL;

    private final Context context;
    private final CalvitiaSensors sensorCallback;
    private final SensorManager sensorManager;

    /**
     * Not final because startListening() replaces it after stopListening() has shut it down. A
     * shut-down executor rejects new tasks.
     */
    private ExecutorService executor;

    /**
     * Guards registration and unregistration so a registration task cannot finish after
     * stopListening() has unregistered.
     */
    private final Object registrationLock = new Object();

    /**
     * True between startListening() and stopListening(). Guarded by registrationLock.
     */
    private boolean listening = false;

    /**
     * Accelerometer sensor. in m/s^2.
     */
    private Sensor accelerometer = null;

    /**
     * Magnetometer sensor. in uT (microTesla).
     */
    private Sensor magnetometer = null;

    /**
     * Gyroscope sensor. in rad/s.
     */
    private Sensor gyroscope = null;

    /**
     * Barometer sensor. in hPa or mbar.
     */
    private Sensor barometer = null;

    /**
     * Gravity sensor. in m/s^2.
     */
    private Sensor gravity = null;

    /**
     * A list of observers that are notified whenever onAccuracyChanged() is called for the magnetometer.
     * <p>
     * One might add or remove a MagnetometerAccuracyListener to the list based on whether it is active.
     */
    private final Set<CoreApi.SensorManager.MagnetometerAccuracyListener> magnetometerAccuracyListeners =
            new HashSet<>();

    /**
     * Listener for each sensor.
     */
    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        // All registered sensors share this listener, so events are told apart by sensor type.
        // Types not listed in the switch are dropped without a callback.
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            int type = sensorEvent.sensor.getType();
            switch (type) {
                case Sensor.TYPE_ACCELEROMETER:
                    dispatchEvent(Common.SensorType.kAccelerometer, sensorEvent);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    dispatchEvent(Common.SensorType.kMagnetometer, sensorEvent);
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    dispatchEvent(Common.SensorType.kGyroscope, sensorEvent);
                    break;
                case Sensor.TYPE_PRESSURE:
                    dispatchEvent(Common.SensorType.kBarometer, sensorEvent);
                    break;
                case Sensor.TYPE_GRAVITY:
                    dispatchEvent(Common.SensorType.kGravity, sensorEvent);
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Only magnetometer accuracy changes reach the observers. Accuracy for the other
            // sensors still arrives with each event through dispatchEvent.
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetometerAccuracyListeners.forEach(listener -> notifyAccuracyListener(accuracy, listener));
            }
        }

        private static void notifyAccuracyListener(int accuracy,
                CoreApi.SensorManager.MagnetometerAccuracyListener listener) {
            listener.accept(accuracy);
        }

        // Copies every entry of event.values, so the vector's length matches the array's length.
        // The timestamp is SensorEvent's nanosecond clock, widened to double.
        private void dispatchEvent(Common.SensorType sensorType, SensorEvent
                event) {
            FloatVector cppVector = new FloatVector();
            for (int i = 0; i < event.values.length; i++) {
                cppVector.add(event.values[i]);
            }
            sensorCallback.addSensorData(sensorType, event.timestamp, cppVector, event.accuracy);
        }
    };

    /**
     * Instantiates all sensors required.
     *
     * @param sensorCallback The bridge sensor callback.
     */
    public InertialSensorListeners(Context context, CalvitiaSensors sensorCallback) {
        this.context = context;
        this.sensorCallback = sensorCallback;
        // Initialize all sensors.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registration runs on this single thread, so repeated startListening() calls are queued
        // and run in order.
        executor = Executors.newSingleThreadExecutor();
        // getDefaultSensor returns null when the device lacks the sensor. The field then stays
        // null, and the sensor is reported by getMissingSensors() and setMissingSensorsCallback().
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
            gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }
    }

    /**
     * Start all sensors.
     */
    public void startListening() {
        // stopListening() calls shutdownNow(), so a restart needs a fresh executor. Without one,
        // execute() would throw RejectedExecutionException.
        synchronized (registrationLock) {
            listening = true;
        }
        if (executor.isShutdown())
            executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> registerSensors());
    }

    /**
     * Actually registers sensors - to be called from executor.
     */
    private void registerSensors() {
        synchronized (registrationLock) {
            if (!listening) return;
            sensorManager.registerListener(sensorEventListener, accelerometer, sensorDelay);
            sensorManager.registerListener(sensorEventListener, magnetometer, sensorDelay);
            sensorManager.registerListener(sensorEventListener, gyroscope, sensorDelay);
            sensorManager.registerListener(sensorEventListener, gravity, sensorDelay);
            sensorManager.registerListener(sensorEventListener, barometer, barometerDelay);
        }
    }

    /**
     * Stop all sensors.
     */
    public void stopListening() {
        // Unregistering runs on the caller's thread. The shutdownNow() below then drops any queued
        // registration task that has not started yet.
        synchronized (registrationLock) {
            listening = false;
            sensorManager.unregisterListener(sensorEventListener, accelerometer);
            sensorManager.unregisterListener(sensorEventListener, magnetometer);
            sensorManager.unregisterListener(sensorEventListener, gyroscope);
            sensorManager.unregisterListener(sensorEventListener, gravity);
            sensorManager.unregisterListener(sensorEventListener, barometer);
        }
        if (executor != null && !executor.isShutdown())
            executor.shutdownNow();
    }

    /**
     * Constructs a list of the sensors the device is missing and passes results to MissingSensorsCallback.
     *
     * @param callback The provided callback that will get the sensor response.
     */
    public void setMissingSensorsCallback(CoreApi.SensorManager.MissingSensorsCallback callback) {
        // Invokes the callback once and synchronously, with localized names in a fixed order. The
        // list is empty when all five sensors exist.
        List<String> missingSensors = new ArrayList<>();
        if (accelerometer == null) missingSensors.add(context.getString(R.string.sensor_accelerometer));
        if (magnetometer == null) missingSensors.add(context.getString(R.string.sensor_magnetometer));
        if (gyroscope == null) missingSensors.add(context.getString(R.string.sensor_gyroscope));
        if (barometer == null) missingSensors.add(context.getString(R.string.sensor_barometer));
        if (gravity == null) missingSensors.add(context.getString(R.string.sensor_gravity));
        callback.accept(missingSensors);
    }

    /**
     * Checks which sensors the device is missing and returns a list.
     *
     * @return missing sensor list
     */
    public List<Common.SensorType> getMissingSensors() {
        // Same checks as setMissingSensorsCallback, but returns enum values instead of display
        // names.
        List<Common.SensorType> missingSensors = new ArrayList<>();
        if (accelerometer == null) missingSensors.add(Common.SensorType.kAccelerometer);
        if (magnetometer == null) missingSensors.add(Common.SensorType.kMagnetometer);
        if (gyroscope == null) missingSensors.add(Common.SensorType.kGyroscope);
        if (barometer == null) missingSensors.add(Common.SensorType.kBarometer);
        if (gravity == null) missingSensors.add(Common.SensorType.kGravity);
        return missingSensors;
    }

    /**
     * Adds the listener to the listener set if not null.
     *
     * @param listener The listener.
     */
    public void addMagnetometerAccuracyListener(CoreApi.SensorManager.MagnetometerAccuracyListener listener) {
        // Null is ignored. Because this is a set, adding the same listener twice leaves it
        // notified only once.
        if (listener != null) magnetometerAccuracyListeners.add(listener);
    }

    /**
     * Remove the listener from the listener set, regardless of it being in the list or not.
     *
     * @param listener The listener.
     */
    public void removeMagnetometerAccuracyListener(CoreApi.SensorManager.MagnetometerAccuracyListener listener) {
        // Removing a listener that is absent, or null, leaves the set unchanged.
        magnetometerAccuracyListeners.remove(listener);
    }
}
