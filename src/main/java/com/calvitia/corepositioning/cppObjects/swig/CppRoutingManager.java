package com.calvitia.corepositioning.cppObjects.swig;

/** The core's routing: routes, distance and time estimates and navigation. */
public class CppRoutingManager {
}
