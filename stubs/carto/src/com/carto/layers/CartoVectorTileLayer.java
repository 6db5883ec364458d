// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: decoders of the built-in base map styles.
package com.carto.layers;

import com.carto.vectortiles.VectorTileDecoder;

/** Gives the decoder of a built-in base map style. */
public final class CartoVectorTileLayer {
    private CartoVectorTileLayer() {
    }

    /** A decoder that keeps the style it stands for. */
    public static VectorTileDecoder createTileDecoder(CartoBaseMapStyle style) {
        return new BaseMapDecoder(style);
    }

    private static final class BaseMapDecoder extends VectorTileDecoder {
        private final CartoBaseMapStyle style;

        BaseMapDecoder(CartoBaseMapStyle style) {
            this.style = style;
        }
    }
}
