package com.calvitia.corepositioning.cppObjects.swig;

import java.util.HashMap;

/** Serialized objects by data type (or, for analytics packages, by building id). */
public class ObjectDataMap extends HashMap<Integer, ByteArray> {
}
