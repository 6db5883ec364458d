// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a decoder styled by a style set.
package com.carto.vectortiles;

import com.carto.styles.CompiledStyleSet;

/** A vector tile decoder styled by a compiled style set. */
public class MBVectorTileDecoder extends VectorTileDecoder {
    private CompiledStyleSet compiledStyleSet;

    public MBVectorTileDecoder(CompiledStyleSet compiledStyleSet) {
        this.compiledStyleSet = compiledStyleSet;
    }

    public void setCompiledStyleSet(CompiledStyleSet compiledStyleSet) {
        this.compiledStyleSet = compiledStyleSet;
    }
}
