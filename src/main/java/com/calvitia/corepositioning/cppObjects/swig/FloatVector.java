/*
 * A list of boxed Float values, behaving exactly as ArrayList.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;

public class FloatVector extends ArrayList<Float> {
}
