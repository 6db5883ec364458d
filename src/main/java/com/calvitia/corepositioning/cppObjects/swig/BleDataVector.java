/*
 * A plain ArrayList of BLE advertisements, as the core's addBleData takes them.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;

public class BleDataVector extends ArrayList<BleData> {
}
