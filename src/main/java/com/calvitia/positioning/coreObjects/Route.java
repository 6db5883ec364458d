package com.calvitia.positioning.coreObjects;

/** A route the core computed. */
public class Route {
}
