/*
 * A hash set of integers whose getIterator hands out int-returning iteration.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.HashSet;

public class IntHashSet extends HashSet<Integer> {
    public IntHashSetIterator getIterator() {
        return new IntHashSetIterator(iterator());
    }
}
