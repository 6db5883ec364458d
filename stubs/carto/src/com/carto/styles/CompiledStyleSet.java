// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a named style of a style package.
package com.carto.styles;

import com.carto.utils.ZippedAssetPackage;

/** One named style of a zipped style package (the package is kept, not read). */
public class CompiledStyleSet {
    private final ZippedAssetPackage assetPackage;
    private final String styleName;

    public CompiledStyleSet(ZippedAssetPackage assetPackage, String styleName) {
        this.assetPackage = assetPackage;
        this.styleName = styleName;
    }
}
