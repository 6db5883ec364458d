/*
 * An ArrayList of Mercator points that adds no members.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;

public class MercatorVector extends ArrayList<Mercator> {
}
