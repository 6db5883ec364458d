/*
 * Floor-change and building entry or exit instruction kinds; swigValue is the ordinal, so
 * reordering constants changes each value.
 */
package com.calvitia.corepositioning.cppObjects.swig;

public enum InstructionType {
    ELEVATOR_UP,
    ELEVATOR_DOWN,
    STAIRS_UP,
    STAIRS_DOWN,
    ESCALATOR_UP,
    ESCALATOR_DOWN,
    ENTER_BUILDING,
    EXIT_BUILDING;

    public final int swigValue() {
        return ordinal();
    }
}
