/*
 * Iterator over a PropertyInfoMap's property info, built on MapIterator; its constructor is
 * package-private, so other code gets one from getIterator.
 */
package com.calvitia.corepositioning.cppObjects.swig;

public class PropertyInfoMapIterator extends MapIterator<CppPropertyInfo> {
    PropertyInfoMapIterator(PropertyInfoMap map) {
        super(map);
    }
}
