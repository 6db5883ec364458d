/*
 * A list of CppEntityZoneDistance values, behaving exactly as ArrayList.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;

public class EntityZoneDistanceVector extends ArrayList<CppEntityZoneDistance> {
}
