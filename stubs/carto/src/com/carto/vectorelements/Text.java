// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a text label element.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.styles.TextStyle;

/** A text label at one position. */
public class Text extends Billboard {
    private TextStyle style;
    private final String text;

    public Text(MapPos pos, TextStyle style, String text) {
        super(pos);
        this.style = style;
        this.text = text;
    }

    public TextStyle getStyle() {
        return style;
    }

    public void setStyle(TextStyle style) {
        this.style = style;
    }
}
