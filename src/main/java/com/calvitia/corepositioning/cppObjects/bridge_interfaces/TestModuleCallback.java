/*
 * Has no methods; the core only keeps the instance it is set.
 */
package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

public interface TestModuleCallback {
}
