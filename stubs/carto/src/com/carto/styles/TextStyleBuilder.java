// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: builds text styles.
package com.carto.styles;

import com.carto.graphics.Color;

/** Collects the values of a text style; each build gives a new style with the values set so far. */
public class TextStyleBuilder {
    private Color color = new Color(0xff000000);
    private Color borderColor = new Color(0xff000000);
    private Color strokeColor = new Color(0xffffffff);
    private float fontSize = 12;
    private int placementPriority;

    public void setColor(Color color) {
        this.color = color;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setPlacementPriority(int placementPriority) {
        this.placementPriority = placementPriority;
    }

    public TextStyle buildStyle() {
        return new TextStyle(color, borderColor, strokeColor, fontSize, placementPriority);
    }
}
