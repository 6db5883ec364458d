/*
 * Groups the map vector elements drawn for one entity into eight nullable slots (3D polygon,
 * polygon, line, point, text and three markers), plus a selection flag. Callers fill slots through
 * the setters or merge another group with appendNoOverwrite. They then act on every filled slot at
 * once with setVisible, or inspect how many are filled with getNumElements. clear empties the
 * slots and the flag but keeps the entity id, so the same object can be refilled for that entity.
 */
package com.calvitia.map.models.layers;

import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.Polygon3D;
import com.carto.vectorelements.Text;
import com.calvitia.map.views.MapParams;

public class EntityVectorElements {
    /**
     * Only the constructor writes this field; clear leaves it untouched.
     */
    private int entityId;
    private boolean selected;
    /**
     * Unlike the other slots, this element's visibility also depends on the map perspective; see
     * setVisible.
     */
    private Polygon3D polygon3D;
    private Polygon polygon;
    private Line line;
    private Point point;
    private Text text;
    /**
     * The three marker slots are independent of each other, and setVisible, getNumElements and
     * appendNoOverwrite treat each one separately.
     */
    private Marker defaultMarker;
    private Marker lightMarker;
    private Marker darkMarker;

    /**
     * Every slot starts null and the flag false. The last assignment replaces the earlier -1, so
     * the stored id is always the argument.
     */
    public EntityVectorElements(int entityId) {
        this.entityId = -1;
        this.selected = false;
        this.polygon3D = null;
        this.polygon = null;
        this.line = null;
        this.point = null;
        this.text = null;
        this.defaultMarker = null;
        this.lightMarker = null;
        this.darkMarker = null;
        this.entityId = entityId;
    }

    public int getEntityId() {
        return this.entityId;
    }

    public Polygon3D getPolygon3D() {
        return this.polygon3D;
    }

    public void setPolygon3D(Polygon3D polygon3D) {
        this.polygon3D = polygon3D;
    }

    public Polygon getPolygon() {
        return this.polygon;
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }

    public Line getLine() {
        return this.line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public Text getText() {
        return this.text;
    }

    public void setText(Text text) {
        this.text = text;
    }

    public Point getPoint() {
        return this.point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public Marker getDefaultMarker() {
        return this.defaultMarker;
    }

    public void setDefaultMarker(Marker defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    public Marker getLightMarker() {
        return this.lightMarker;
    }

    public void setLightMarker(Marker lightMarker) {
        this.lightMarker = lightMarker;
    }

    public Marker getDarkMarker() {
        return this.darkMarker;
    }

    public void setDarkMarker(Marker darkMarker) {
        this.darkMarker = darkMarker;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Counts the non-null slots, so the result is from 0 to 8. For example, a group holding only a
     * polygon and a text returns 2.
     */
    public int getNumElements() {
        int n = 0;
        if (this.polygon3D != null) {
            ++n;
        }
        if (this.polygon != null) {
            ++n;
        }
        if (this.line != null) {
            ++n;
        }
        if (this.point != null) {
            ++n;
        }
        if (this.text != null) {
            ++n;
        }
        if (this.defaultMarker != null) {
            ++n;
        }
        if (this.lightMarker != null) {
            ++n;
        }
        if (this.darkMarker != null) ++n;
        return n;
    }

    /**
     * Fills only slots that are empty here from the matching slot of the other group. A slot that
     * is already set is kept even when the other group has a value for it. For example, if this
     * group has a line and the other has a line and a text, this keeps its own line and gains the
     * text. The element objects are shared by reference, not copied. The argument must not be null
     * because its fields are read directly.
     */
    public void appendNoOverwrite(EntityVectorElements elements) {
        if (elements.polygon3D != null && this.polygon3D == null) {
            this.polygon3D = elements.polygon3D;
        }
        if (elements.polygon != null && this.polygon == null) {
            this.polygon = elements.polygon;
        }
        if (elements.line != null && this.line == null) {
            this.line = elements.line;
        }
        if (elements.point != null && this.point == null) {
            this.point = elements.point;
        }
        if (elements.text != null && this.text == null) {
            this.text = elements.text;
        }
        if (elements.defaultMarker != null && this.defaultMarker == null) {
            this.defaultMarker = elements.defaultMarker;
        }
        if (elements.lightMarker != null && this.lightMarker == null) {
            this.lightMarker = elements.lightMarker;
        }
        if (elements.darkMarker != null && this.darkMarker == null) {
            this.darkMarker = elements.darkMarker;
        }
    }

    /**
     * Pushes the flag to every non-null element. The 3D polygon is shown only when visible is true
     * and MapParams.mapPerspective equals 30; in any other perspective it is hidden even when
     * visible is true.
     */
    public void setVisible(boolean visible) {
        if (this.polygon3D != null) {
            this.polygon3D.setVisible(visible && MapParams.mapPerspective == 30);
        }
        if (this.polygon != null) {
            this.polygon.setVisible(visible);
        }
        if (this.line != null) {
            this.line.setVisible(visible);
        }
        if (this.point != null) {
            this.point.setVisible(visible);
        }
        if (this.text != null) {
            this.text.setVisible(visible);
        }
        if (this.defaultMarker != null) {
            this.defaultMarker.setVisible(visible);
        }
        if (this.lightMarker != null) {
            this.lightMarker.setVisible(visible);
        }
        if (this.darkMarker != null) this.darkMarker.setVisible(visible);
    }

    /**
     * Only drops the references and resets the flag. No method is called on the elements
     * themselves, so their visibility is not changed here.
     */
    public void clear() {
        this.selected = false;
        this.polygon3D = null;
        this.polygon = null;
        this.line = null;
        this.point = null;
        this.text = null;
        this.defaultMarker = null;
        this.lightMarker = null;
        this.darkMarker = null;
    }
}
