package com.calvitia.corepositioning.cppObjects.swig;

import java.util.LinkedHashMap;

/** Floor info by floor id. */
public class FloorInfoMap extends LinkedHashMap<Integer, CppFloorInfo> {
}
