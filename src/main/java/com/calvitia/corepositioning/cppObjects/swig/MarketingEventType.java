package com.calvitia.corepositioning.cppObjects.swig;

public enum MarketingEventType {
    ;

    public final int swigValue() {
        return ordinal();
    }
}
