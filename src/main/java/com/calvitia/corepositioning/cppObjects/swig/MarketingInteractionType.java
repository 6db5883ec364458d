package com.calvitia.corepositioning.cppObjects.swig;

public enum MarketingInteractionType {
    ;

    public final int swigValue() {
        return ordinal();
    }
}
