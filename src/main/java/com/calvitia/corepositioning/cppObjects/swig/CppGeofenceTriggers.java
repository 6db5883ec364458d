/*
 * An ordered, growable list of geofence triggers that adds no behaviour of its own.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;

public class CppGeofenceTriggers extends ArrayList<CppGeofenceTrigger> {
}
