/*
 * Adapts an Integer iterator so callers step through with hasNext and read unboxed ints.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.Iterator;

public class IntHashSetIterator {
    private final Iterator<Integer> iterator;

    IntHashSetIterator(Iterator<Integer> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    /**
     * Unboxing throws on a null element, and calling past the end throws as the wrapped iterator
     * does.
     */
    public int next() {
        return iterator.next();
    }
}
