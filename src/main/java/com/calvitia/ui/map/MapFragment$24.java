/*
 * Lookup tables from enum ordinals to case numbers. In the ValidBlueDotErrorType table, missing
 * inertial sensors maps to 1, missing barometer to 2 and always-disable to 3, and every other
 * constant stays 0. The MapStatus table is sized to that enum and holds zeros.
 */
package com.calvitia.ui.map;

import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;

final class MapFragment$24 {
    static final int[] $SwitchMap$com$calvitia$corepositioning$cppObjects$swig$ValidBlueDotErrorType = new int[ValidBlueDotErrorType.values().length];
    static final int[] $SwitchMap$com$calvitia$ui$map$MapStatus;

    static {
        try {
            // Each entry has its own try, so a constant absent at run time (NoSuchFieldError)
            // leaves only its own slot at 0.
            MapFragment$24.$SwitchMap$com$calvitia$corepositioning$cppObjects$swig$ValidBlueDotErrorType[ValidBlueDotErrorType.kMissingInertialSensors.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            MapFragment$24.$SwitchMap$com$calvitia$corepositioning$cppObjects$swig$ValidBlueDotErrorType[ValidBlueDotErrorType.kMissingBarometer.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
        try {
            MapFragment$24.$SwitchMap$com$calvitia$corepositioning$cppObjects$swig$ValidBlueDotErrorType[ValidBlueDotErrorType.kAlwaysDisable.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {}
        $SwitchMap$com$calvitia$ui$map$MapStatus = new int[MapStatus.values().length];
    }
}
