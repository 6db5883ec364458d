/*
 * A mutable list of WifiData; all of its behaviour comes from ArrayList.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;

public class WifiDataVector extends ArrayList<WifiData> {
}
