package com.calvitia.corepositioning.cppObjects.swig;

/** A geofence that the core watches. */
public class CppGeofenceTrigger {
}
