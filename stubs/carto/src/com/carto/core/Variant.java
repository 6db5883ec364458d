// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a JSON-like value.
package com.carto.core;

/** A JSON-like value: a boolean, a whole number, a string or an object of named values. */
public class Variant {
    private final Object value;

    public Variant(boolean value) {
        this.value = value;
    }

    public Variant(long value) {
        this.value = value;
    }

    public Variant(String value) {
        this.value = value;
    }

    /** An object whose elements are the map's values. */
    public Variant(StringVariantMap elements) {
        this.value = elements;
    }

    /** @throws IllegalStateException when the value is not a number */
    public long getLong() {
        if (value instanceof Long) return (Long) value;
        throw new IllegalStateException("not a number: " + value);
    }

    /** @throws IllegalStateException when the value is not a boolean */
    public boolean getBool() {
        if (value instanceof Boolean) return (Boolean) value;
        throw new IllegalStateException("not a boolean: " + value);
    }

    /** A string as it is; any other value written out as text. */
    public String getString() {
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    /** The named element of an object; null when there is no such element or this is not an object. */
    public Variant getObjectElement(String key) {
        return value instanceof StringVariantMap ? ((StringVariantMap) value).get(key) : null;
    }

    /** The element names of an object, empty for any other value. */
    public StringVector getObjectKeys() {
        StringVector keys = new StringVector();
        if (value instanceof StringVariantMap) {
            StringVariantMap elements = (StringVariantMap) value;
            for (int i = 0; i < elements.size(); i++) {
                keys.add(elements.get_key(i));
            }
        }
        return keys;
    }

    @Override
    public String toString() {
        return getString();
    }
}
