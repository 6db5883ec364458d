// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the look of a text label.
package com.carto.styles;

import com.carto.graphics.Color;

/** The look of a text label, built by TextStyleBuilder. */
public class TextStyle {
    private final Color color;
    private final Color borderColor;
    private final Color strokeColor;
    private final float fontSize;
    private final int placementPriority;

    TextStyle(Color color, Color borderColor, Color strokeColor, float fontSize, int placementPriority) {
        this.color = color;
        this.borderColor = borderColor;
        this.strokeColor = strokeColor;
        this.fontSize = fontSize;
        this.placementPriority = placementPriority;
    }

    public Color getColor() {
        return color;
    }
}
