package com.calvitia.positioning.core.network.property_metadata.model;

/** A category of a property's entities; its fields come with the property metadata format. */
public class Category {
}
