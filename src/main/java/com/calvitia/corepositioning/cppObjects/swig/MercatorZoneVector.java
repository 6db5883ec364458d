/*
 * An ArrayList of MercatorZone values that adds no members.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;

public class MercatorZoneVector extends ArrayList<MercatorZone> {
}
