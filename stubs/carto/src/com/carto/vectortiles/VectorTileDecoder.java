// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the base of vector tile decoders.
package com.carto.vectortiles;

import java.util.HashMap;
import java.util.Map;

/** Styles vector tile data; keeps its style parameters (nothing is decoded here). */
public abstract class VectorTileDecoder {
    private final Map<String, String> styleParameters = new HashMap<>();

    public synchronized void setStyleParameter(String name, String value) {
        styleParameters.put(name, value);
    }

    /** Tells the layers the style changed; there is no renderer here. */
    public void notifyDecoderChanged() {
    }

    /** Releases the native object; there is none here. */
    public void delete() {
    }
}
