/*
 * A growable list of boxed Integers: a plain ArrayList with no added members.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;

public class IntVector extends ArrayList<Integer> {
}
