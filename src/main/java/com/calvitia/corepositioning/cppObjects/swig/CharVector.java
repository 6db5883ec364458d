/*
 * A growable list of Character values that adds no behaviour of its own.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;

public class CharVector extends ArrayList<Character> {
}
