/*
 * Draws the user's location as one of two markers plus an error-boundary polygon. All three are
 * created hidden at a default position in the constructor, then added to the map's top layer by
 * the first update call that finds one. updateBlueDotPosition moves the elements,
 * updateBlueDotVisibility picks which marker shows and whether the normal or follow styles apply
 * (tracked in mode), and updateRotation turns the heading marker. The enabled, layerAdded and
 * destroyed flags are shared by these calls. A floor selection change re-runs the visibility pass
 * with the stored position, and after onDestroy enable, disable and the update methods return at
 * once.
 */
package com.calvitia.map.position;

import android.content.Context;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.graphics.Color;
import com.carto.styles.BillboardOrientation;
import com.carto.styles.BillboardScaling;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElementVector;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.MapSelectionChangeListener;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.R;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.map.utils.Colours;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.map.utils.VectorElementMapBuilder;
import com.calvitia.map.views.MainMapFragment;
import com.calvitia.map.views.CalvitiaMapViewStatus;
import com.calvitia.positioning.core.network.property_metadata.StringsHelper;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.Entity;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class BlueDot {
    /**
     * Initial fix with ids of -1. lastPosition is compared to it by reference, so while they are
     * the same object no real position has been stored yet.
     */
    private final static Position defaultPosition = new Position(
            -1, -1, -1, 0d, 0d, 0d,
            0f, 0d
    );

    private final Context appContext;

    /**
     * Starts true. When false, visibility passes hide all three elements and updateRotation only
     * turns the heading marker.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * Shown for positions whose floor id is above zero.
     */
    private Marker headingMarker;
    /**
     * Shown for positions whose floor id is zero or below.
     */
    private Marker plainMarker;
    /**
     * Reshaped around every position passed to updateBlueDotPosition.
     */
    private Polygon errorBoundary;

    /**
     * The blue marker styles are applied in mode 0.
     */
    private MarkerStyle blueHeadingMarker;
    private MarkerStyle blueMarker;

    /**
     * The gray marker styles are applied in mode 1.
     */
    private MarkerStyle grayHeadingMarker;
    private MarkerStyle grayMarker;

    /**
     * Used for the boundary in mode 0; followPolygonStyle is used in mode 1.
     */
    private PolygonStyle normalPolygonStyle;
    private PolygonStyle followPolygonStyle;

    /**
     * Read by isOnScreen, enable and the floor listener; written only by updateBlueDotVisibility.
     */
    private Position lastPosition = defaultPosition;

    /**
     * Changed only by updateBlueDotVisibility, which swaps styles only when the mode flips.
     */
    private int mode = 0; // 0 == NORMAL, 1 == FOLLOW

    /**
     * Stays false until the elements are in the top layer. Both update methods retry the add while
     * it is false.
     */
    private final AtomicBoolean layerAdded = new AtomicBoolean(false);
    /**
     * Once set, every update path and enable/disable return without touching the elements.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private final MainMapFragment mapFragment;
    private final CalvitiaMapApi mapApi;

    public BlueDot(Context appContext, CalvitiaMapApi mapApi, MainMapFragment mainMapFragment) {
        Logger.vv("BlueDot: appContext=%s, mapApi=%s,  ", appContext, mapApi);

        this.mapFragment = mainMapFragment;
        this.mapApi = mapApi;
        // The drawables below are loaded through the application context, not the context passed
        // in.
        this.appContext = appContext.getApplicationContext();

        //
        // Create all needed vector element styles up front
        //

        grayHeadingMarker =
                PlotHelper
                        .getMarkerStyleFromBitmap(
                                PlotHelper.getBitmapFromVectorDrawable(this.appContext, R.drawable.ic_marker_gray_heading_1),
                                100f,
                                BillboardScaling.BILLBOARD_SCALING_SCREEN_SIZE,
                                BillboardOrientation.BILLBOARD_ORIENTATION_GROUND
                        );

        // All four marker styles are built the same way and differ only in drawable. Each is
        // scaled to screen size and laid flat on the ground.
        blueHeadingMarker =
                PlotHelper
                        .getMarkerStyleFromBitmap(
                                PlotHelper.getBitmapFromVectorDrawable(this.appContext, R.drawable.ic_marker_blue_heading_1),
                                100f,
                                BillboardScaling.BILLBOARD_SCALING_SCREEN_SIZE,
                                BillboardOrientation.BILLBOARD_ORIENTATION_GROUND
                        );

        blueMarker =
                PlotHelper
                        .getMarkerStyleFromBitmap(
                                PlotHelper.getBitmapFromVectorDrawable(this.appContext, R.drawable.ic_marker_blue_no_heading),
                                100f,
                                BillboardScaling.BILLBOARD_SCALING_SCREEN_SIZE,
                                BillboardOrientation.BILLBOARD_ORIENTATION_GROUND
                        );

        grayMarker =
                PlotHelper
                        .getMarkerStyleFromBitmap(
                                PlotHelper.getBitmapFromVectorDrawable(this.appContext, R.drawable.ic_marker_gray_no_heading),
                                100f,
                                BillboardScaling.BILLBOARD_SCALING_SCREEN_SIZE,
                                BillboardOrientation.BILLBOARD_ORIENTATION_GROUND
                        );

        // Builds both polygon styles. errorBoundary is still null here, so no style is applied
        // yet.
        updatePolygonStyle();

        //
        // Invisible initially
        // Shown by updateRotation or updateBlueDotVisibility
        //
        PolygonStyle polygonStyle = normalPolygonStyle;

        Logger.vv("createPolygonFromPolygonStyle: polygonStyle=%s,  ", polygonStyle);
        // The boundary starts around defaultPosition until updateBlueDotPosition reshapes it.
        MapPosVector error = VectorElementMapBuilder.GenerateErrorBoundary(defaultPosition);
        Polygon blueDotPolygon = new Polygon(error, polygonStyle);

        // Hidden until a visibility pass or updateRotation reveals it.
        blueDotPolygon.setVisible(false);
        this.errorBoundary = blueDotPolygon;

        //
        headingMarker = createMarker(blueHeadingMarker);
        plainMarker = createMarker(blueMarker);

        // Registered for the object's lifetime; onDestroy removes it.
        this.mapApi.addMapSelectionChangeListener(this.selectionListener);
    }

    /**
     * Builds each polygon style the first time it is missing. It then re-applies the style for the
     * current mode to the boundary and notifies the map; a mode other than 0 or 1 leaves the style
     * as it is.
     */
    private void updatePolygonStyle() {
        if (normalPolygonStyle == null) {
            this.normalPolygonStyle = createPolygonStyle(0x0a7aff);
        }

        if (followPolygonStyle == null) {
            this.followPolygonStyle = createPolygonStyle(0x666666);
        }

        if (errorBoundary != null) {
            if (mode == 0) {
                errorBoundary.setStyle(normalPolygonStyle);
                errorBoundary.notifyElementChanged();
            } else if (mode == 1) {
                errorBoundary.setStyle(followPolygonStyle);
                errorBoundary.notifyElementChanged();
            }
        }
    }

    /**
     * @return true if the marker is enabled and its last position is within the current map bounds
     * or false otherwise
     */
    public boolean isOnScreen() {
        Boolean onScreen = false;
        if (enabled.get()) {
            CalvitiaMapViewStatus mapStatus = mapApi.getMapStatus();
            if (mapStatus != null) {
                // Before any visibility pass has stored a fix, this tests defaultPosition.
                onScreen = mapStatus.getMapBounds().contains(lastPosition);
            }
        }
        return onScreen;
    }

    /**
     * Markers start hidden at defaultPosition and only appear after a visibility pass or a
     * rotation.
     */
    private static Marker createMarker(MarkerStyle markerStyle) {
        Logger.vv("createMarkerFromDrawable: markerStyle=%s,  ", markerStyle);

        MapPos pos = PlotHelper.convert(defaultPosition);
        Marker marker = new Marker(pos, markerStyle);
        marker.setVisible(false);
        return marker;
    }


    /**
     * One colour is used at two opacities: 0.59 for the 1.87-wide outline and 0.1711 for the fill.
     */
    private static PolygonStyle createPolygonStyle(int color) {
        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
        LineStyleBuilder lsb = new LineStyleBuilder();

        float lineOpacity = 0.59f;
        float fillOpacity = 0.1711f;
        float lineWidth = 1.87f;

        Color actionColor = Colours.GetColor(color, lineOpacity);
        Color polygonColor = Colours.GetColor(color, fillOpacity);
        polygonStyleBuilder.setColor(polygonColor);
        lsb.setColor(actionColor);
        lsb.setWidth(lineWidth);

        polygonStyleBuilder.setLineStyle(lsb.buildStyle());

        PolygonStyle polygonStyle = polygonStyleBuilder.buildStyle();

        return polygonStyle;
    }

    // --------------------------------------------------------------------------

    public void enable() {
        if (destroyed.get()) return;

        enabled.set(true);
        // The pass is re-run only once a real position has been stored, so a dot that never had a
        // fix stays hidden.
        if (lastPosition != defaultPosition) updateBlueDotVisibility(lastPosition);
    }

    public void disable() {
        if (destroyed.get()) return;

        enabled.set(false);
        // The pass hides all three elements. If they are not yet in a layer it first tries to add
        // them, and returns without hiding anything when no top layer exists.
        updateBlueDotVisibility(lastPosition);
    }

    /**
     * Skips null fields, so it returns an empty vector once onDestroy has cleared them.
     */
    private VectorElementVector getAllVectorElements() {
        VectorElementVector vev = new VectorElementVector();

        if (this.errorBoundary != null)
            vev.add(this.errorBoundary);

        if (this.headingMarker != null)
            vev.add(this.headingMarker);

        if (this.plainMarker != null)
            vev.add(this.plainMarker);

        Logger.vv("getAllAsVectorElements:  Size: %d",vev.size());

        return vev;
    }

    /**
     * Also reveals the heading marker, when neither marker shows yet, and the boundary on the first
     * call while the dot is enabled.
     */
    public void updateRotation(float rotation) {

        if (destroyed.get()) return;

        // We assign rotation sign to be as the sign in Heading plane
        headingMarker.setRotation(-rotation);

        // While the dot is disabled (position visibility off), a bearing only turns it.
        if (!enabled.get()) return;

        // The heading marker is revealed only when neither marker is showing, so it never replaces
        // a plain marker chosen by the visibility pass.
        if (!headingMarker.isVisible() && !plainMarker.isVisible()) {
            headingMarker.setVisible(true);
        }

        if (!errorBoundary.isVisible()) {
            errorBoundary.setVisible(true);
        }
    }

    /**
     * Only floor changes matter, because the colour mode depends on a building's current floor.
     */
    private final MapSelectionChangeListener selectionListener =
            new MapSelectionChangeListener() {

                @Override
                public final void onEntitySelectionChange(Entity entity) {
                }

                @Override
                public final void onBuildingSelectionChange(int propertyId, int buildingId, int prevBuildingId) {
                }

                @Override
                public final void onFloorSelectionChange(int propertyId, int buildingId, int floorId) {
                    Logger.vStacktrace("onFloorSelectionChange: Stack trace");
                    // The pass is skipped until a real position has been stored.
                    if (lastPosition != defaultPosition) updateBlueDotVisibility(lastPosition);
                }

                @Override
                public final void onPropertySelectionChange(int propertyId, int buildingId) {
                }
            };

    /**
     * Order matters: the destroyed and null checks come first, then the one-time layer add, then
     * the enabled check, marker choice and colour mode. lastPosition is stored when the pass hides
     * the dot (disabled) or runs every step, so a failed pass leaves it unchanged.
     */
    public void updateBlueDotVisibility(Position position) {
        Logger.vv("updateBlueDotVisibility: position=%s,  beingDestroyed=%s",
                StringsHelper.asString(position),
                destroyed
        );

        if (destroyed.get()) return;

        if (position == null) return;

        // Adds the three elements to the top layer once. If there is no top layer yet, the
        // exception is swallowed and the pass returns, to be retried on the next call.
        if (!layerAdded.get()) {
            try
            {

                // Throws NullPointerException if there is no top layer yet.
                VectorElementMapLayer layer = Objects.requireNonNull(mapApi.getLayerManager().getTopLayer());
                Logger.vv("addMarkersToLayer: layer=%s,  ", layer);
                layer.addAll(getAllVectorElements());
                layer.notifyDataChanged();
                // Set only after the add and notify succeed, so a failure leaves the next call to
                // try again.
                layerAdded.set(true);
            } catch (Exception e) {
                return;
            }
        }

        if (!enabled.get()) {
            headingMarker.setVisible(false);
            plainMarker.setVisible(false);
            errorBoundary.setVisible(false);
            // Kept so that enable() shows a fix that arrived while the dot was hidden.
            this.lastPosition = position;
            Logger.vv("updateBlueDotPosition: (DISABLED). returning. ");
            return;
        }

        // show any visual representation of the position
        if (position.getFloorId() > 0) {
            // A floor id above zero means the fix is inside a building and gets the heading
            // marker. A floor of 0 or -1 gets the plain marker.
            headingMarker.setVisible(true);
            plainMarker.setVisible(false);
        } else {
            headingMarker.setVisible(false);
            plainMarker.setVisible(true);
        }
        errorBoundary.setVisible(true);

        //
        // Determine whether the position lies on the floor or property
        // currently shown on the map; otherwise the dot is drawn gray.
        //
        boolean approximately = false;
        if (position.getFloorId() > 0) { // Inside building

            // approximately is true only when the building's layers exist and their current floor
            // equals the position's floor. For example, a fix on floor 3 while floor 2 is shown
            // gives false, so the dot is drawn gray.
            BuildingLayers building = mapApi.getBuildingLayers(position.getBuildingId());
            boolean onCurrent = false;
            if (building != null) {
                Number currentFloorId = building.getCurrentFloorId();
                onCurrent = currentFloorId != null && currentFloorId.intValue() == position.getFloorId();
            }
            approximately = onCurrent;

        } else { // Inside Property

            // Outside a building, the only test is whether a layer exists for the position's
            // property.
            boolean onCurrent = mapApi.getPropertyLayer(position.getPropertyId()) != null;

            approximately = onCurrent;
        }

        // Styles are swapped only on a change of mode, so repeated fixes in the same mode leave
        // the elements as they are.
        if (approximately) {
            if (mode != 0) {
                headingMarker.setStyle(blueHeadingMarker);
                plainMarker.setStyle(blueMarker);
                errorBoundary.setStyle(normalPolygonStyle);
                mode = 0;
            }
        } else {
            if (mode != 1) {
                headingMarker.setStyle(grayHeadingMarker);
                plainMarker.setStyle(grayMarker);
                errorBoundary.setStyle(followPolygonStyle);
                mode = 1;
            }
            // The my-location button is asked to show on every pass that ends in mode 1, not only
            // when the mode switches.
            mapFragment.updateMyLocationButtonVisibility(true);
        }

        // Re-applies the current mode's polygon style and notifies the map that the boundary
        // changed.
        updatePolygonStyle();

        this.lastPosition = position;
    }

    /**
     * Moves the elements without changing visibility or style and without storing lastPosition.
     * isOnScreen and the floor listener therefore keep using the position from the last visibility
     * pass.
     */
    public void updateBlueDotPosition(Position position) {
        if (destroyed.get()) return;
        if (position == null) return;

        if (!layerAdded.get()) {
            try
            {

                // Throws NullPointerException if there is no top layer yet.
                VectorElementMapLayer layer = Objects.requireNonNull(mapApi.getLayerManager().getTopLayer());
                Logger.vv("addMarkersToLayer: layer=%s,  ", layer);
                layer.addAll(getAllVectorElements());
                layer.notifyDataChanged();
                layerAdded.set(true);
            } catch (Exception e) {
                return;
            }
        }

        // The marker and boundary coordinates come from the same converted position.
        MapPos pos = PlotHelper.convert(position);

        headingMarker.setPos(pos);

        plainMarker.setPos(pos);

        // Redraw the error boundary
        MapPosVector error = VectorElementMapBuilder.GenerateErrorBoundary(position);
        // The whole boundary ring is replaced with one generated around the new position.
        errorBoundary.setPoses(error);
    }

    /**
     * Sets destroyed first so later calls return early. It then removes the listener, takes the
     * elements off the top layer, destroys that layer and drops every element and style reference.
     */
    public void onDestroy() {
        destroyed.set(true);
        if (this.mapApi != null) {
            this.mapApi.removeMapSelectionChangeListener(this.selectionListener);
        }

        VectorElementMapLayer layer = mapApi.getLayerManager().getTopLayer();
        if (layer != null) {
            Logger.vv("removeMarkersFromLayer: layer=%s,  ", layer);
            if (layer != null) {
                // The map is notified only when the removal reports a change.
                if (layer.removeAll(getAllVectorElements())) {
                    layer.notifyDataChanged();
                }
            }
            // The top layer itself is destroyed here, not just emptied.
            layer.onDestroy();
        }

        headingMarker = null;
        plainMarker = null;
        errorBoundary = null;
        blueHeadingMarker = null;
        blueMarker = null;
        grayHeadingMarker = null;
        grayMarker = null;
        normalPolygonStyle = null;
        followPolygonStyle = null;
    }
}
