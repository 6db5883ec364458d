package com.calvitia.positioning.core.models.userMapReporting;

/** A described map entity, known by its name. */
public class EntityDescription {

    private String name;

    public String getName() {
        return name;
    }
}
