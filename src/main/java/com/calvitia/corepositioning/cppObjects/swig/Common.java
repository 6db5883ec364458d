/*
 * Groups the core's enumerations in one place. Each enum's swigValue() returns its ordinal, so a
 * constant's number is its position in the declaration.
 */
package com.calvitia.corepositioning.cppObjects.swig;

/** The core's shared enumerations. */
public class Common {
    public enum MapDataType {
        PROPERTY,
        BUILDING;

        /**
         * The number is the ordinal, so PROPERTY is 0 and BUILDING is 1. Inserting or reordering
         * constants changes the numbers of those that follow.
         */
        public final int swigValue() {
            return ordinal();
        }
    }

    public enum CalibrationMode {
        NO_CALIBRATION,
        BY_PATH;

        public final int swigValue() {
            return ordinal();
        }
    }

    public enum Device {
        TYPE_ANDROID;

        public final int swigValue() {
            return ordinal();
        }
    }

    public enum SensorType {
        kAccelerometer,
        kMagnetometer,
        kGyroscope,
        kBarometer,
        /**
         * The numbers run from kAccelerometer at 0 to kGravity at 4, in declaration order.
         */
        kGravity;

        public final int swigValue() {
            return ordinal();
        }
    }

    public enum SDKErrorType {
        BUILDING_INFO_DOWNLOAD_ERROR,
        GET_GPS_LOCATION_ERROR,
        MAP_LOAD_ERROR,
        FORCE_UPDATE_APP,
        NETWORK_ERROR,
        LICENCE_NOT_YET_VERIFIED,
        /** The licence was refused: its status tells why. */
        LICENCE_ERROR;

        public final int swigValue() {
            return ordinal();
        }
    }

    public enum GeometryType {
        POINT,
        POLYGON;

        public final int swigValue() {
            return ordinal();
        }
    }

    public enum IconSize {
        /**
         * This enum declares no constants, so values() is empty and there is never an instance to
         * call swigValue() on.
         */
        ;

        public final int swigValue() {
            return ordinal();
        }
    }
}
