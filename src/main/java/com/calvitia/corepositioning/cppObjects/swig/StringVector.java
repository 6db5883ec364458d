/*
 * A mutable list of strings that can be built empty or from an array.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;
import java.util.Arrays;

public class StringVector extends ArrayList<String> {
    public StringVector() {
    }

    public StringVector(String[] values) {
        // Copies the array's elements into the list, so a null array throws NullPointerException.
        super(Arrays.asList(values));
    }
}
