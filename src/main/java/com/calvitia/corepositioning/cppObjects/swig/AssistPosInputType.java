/*
 * One input kind; its swig value is its ordinal, so kUser is 0.
 */
package com.calvitia.corepositioning.cppObjects.swig;

public enum AssistPosInputType {
    kUser;

    public final int swigValue() {
        return ordinal();
    }
}
