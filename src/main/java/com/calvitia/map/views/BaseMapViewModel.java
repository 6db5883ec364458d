/*
 * Exposes positioning-engine status to the UI as LiveData: magnetometer accuracy, missing sensors,
 * WiFi throttle mode and blue-dot validity. The constructor builds one lambda per status source,
 * and each lambda forwards its value into the matching MutableLiveData. init hands these lambdas
 * to the CoreApi and schedules a main-thread read of the current throttle mode and blue-dot
 * status. onCleared detaches the listeners again. Instances come only from the factory returned by
 * createProvider, because the constructor is private.
 */
package com.calvitia.map.views;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.ValidBlueDotCallback;
import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.core.utils.Logger;

import java.util.List;

public class BaseMapViewModel extends AndroidViewModel {
    private boolean initialized;
    private CoreApi coreApi;

    private final MutableLiveData<List<String>> missingSensors = new MutableLiveData<>();
    private final MutableLiveData<Integer> magnetometerAccuracy = new MutableLiveData<>();
    private final MutableLiveData<Integer> wifiThrottleMode = new MutableLiveData<>();
    private final MutableLiveData<ValidBlueDotErrorType> validBlueDotErrorType = new MutableLiveData<>();

    private final CoreApi.SensorManager.MagnetometerAccuracyListener magnetometerAccuracyListener;

    private final CoreApi.SensorManager.MissingSensorsCallback missingSensorsCallback;

    private final ValidBlueDotCallback validBlueDotCallback;

    private final CalvitiaCoreApi.WifiThrottleChangeListener wifiThrottleChangeListener;

    /**
     * The listener lambdas are created once and kept in final fields. This lets init and onCleared
     * pass the same references to the add and remove methods.
     */
    private BaseMapViewModel(Application application) {
        super(application);
        // postValue may be called from any thread, so the engine can invoke these callbacks off
        // the main thread. Several posts made before the main thread runs may collapse into the
        // last value.
        magnetometerAccuracyListener = value -> magnetometerAccuracy.postValue(value);
        missingSensorsCallback = value -> missingSensors.postValue(value);
        validBlueDotCallback = value -> validBlueDotErrorType.postValue(value);
        wifiThrottleChangeListener = value -> wifiThrottleMode.postValue(value);
        initialized = false;
    }

    @Override
    protected void onCleared() {
        Logger.vStacktrace("onCleared: Stack trace");
        // coreApi stays null when init was never called, and in that case nothing was registered.
        if(coreApi != null){
            coreApi.sensorManager().removeMagnetometerAccuracyListener(magnetometerAccuracyListener);
            coreApi.sensorManager().removeValidBlueDotStatusListener(validBlueDotCallback);
            ((CalvitiaCoreApi)coreApi).removeWifiThrottleModeListener(wifiThrottleChangeListener);
        }
        // Reset so that isInit reports false for a cleared instance.
        initialized = false;
        super.onCleared();
    }

    /**
     * Only the first call takes effect. Later calls are ignored even if they pass a different
     * CoreApi. The casts below require the instance to be a CalvitiaCoreApi, otherwise they throw
     * ClassCastException.
     */
    public void init(CoreApi coreApi) {
        if (initialized) return;
        Logger.dStacktrace("init: Stack trace");
        this.coreApi = coreApi;
        // refreshStatus uses setValue, which must run on the main thread, so the initial read is
        // posted to the main looper. It runs after init returns.
        new Handler(Looper.getMainLooper()).post(this::refreshStatus);
        coreApi.sensorManager().addMagnetometerAccuracyListener(magnetometerAccuracyListener);
        coreApi.sensorManager().addValidBlueDotStatusListener(validBlueDotCallback);
        ((CalvitiaCoreApi)coreApi).addWifiThrottleModeListener(wifiThrottleChangeListener);
        coreApi.sensorManager().setMissingSensorsCallback(missingSensorsCallback);
        // Set last, so an exception from a cast or registration above leaves isInit false.
        initialized = true;
    }

    private void refreshStatus(){
        wifiThrottleMode.setValue(((CalvitiaCoreApi)coreApi).getWifiThrottleMode());
        validBlueDotErrorType.setValue(coreApi.sensorManager().getValidBlueDotStatus());
    }

    public boolean isInit() {
        return initialized;
    }

    /**
     * Only this factory can construct the view model. It accepts BaseMapViewModel or any of its
     * supertypes, such as ViewModel, and throws IllegalArgumentException for any other class.
     */
    public static ViewModelProvider.Factory createProvider(@NonNull final Application application) {
        return new ViewModelProvider.Factory() {
            @SuppressWarnings("unchecked")
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                if (modelClass.isAssignableFrom(BaseMapViewModel.class)) {
                    return (T) new BaseMapViewModel(application);
                }
                throw new IllegalArgumentException("Cannot create model for " + modelClass.getName());
            }
        };
    }

    public LiveData<Integer> getMagnetometerAccuracyLiveData() {
        return magnetometerAccuracy;
    }

    public LiveData<List<String>> getMissingSensorsLiveData() {
        return missingSensors;
    }

    public LiveData<Integer> getWifiThrottleModeLiveData() {
        return wifiThrottleMode;
    }

    public LiveData<ValidBlueDotErrorType> getValidBlueDotErrorType() {
        return validBlueDotErrorType;
    }
}
