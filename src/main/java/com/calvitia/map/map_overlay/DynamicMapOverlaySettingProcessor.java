package com.calvitia.map.map_overlay;

import com.carto.core.StringVariantMap;
import com.carto.graphics.Color;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.styles.TextStyle;
import com.carto.styles.TextStyleBuilder;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.Text;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.calvitia.map.map_overlay.datasource.MapOverlayResponseItem;
import com.calvitia.map.map_overlay.datasource.MapOverlayResponseItem.DynamicOverlaySettings;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.map.utils.Colours;
import com.calvitia.positioning.core.utils.Logger;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *  Processes the dynamic style on the overlay elements
 */
public class DynamicMapOverlaySettingProcessor {

    /**
     *  Executor for processing  - Used same pool for all processing
     */
    private ExecutorService executor = null;



    //region 1. Cleanup
    //<editor-fold  defaultstate="collapsed" desc=" - 1. Cleanup - ">

    /**
     * Must be called in the onDestroy method; shuts down the executor and releases it
     */
    public void onDestroy() {

        // shutdownNow interrupts running style tasks and drops queued ones, so elements may be
        // left partly restyled.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        // Cleared so the next getExecutor call builds a fresh pool.
        executor = null;
    }

    //</editor-fold>
    //endregion



    /**
     * Dynamic update the list of Polygons for overlays in the overlay layer passed based on current zoom.
     *
     * Each element with dynamic settings is styled on the executor
     */
    public void processDynamicSettingForElements(final VectorElementMapLayer overlayLayer, float prevZoom, float newZoom, boolean inRange) {


        // Returns before logging when the layer gives no vector.
        VectorElementVector vectorElementVector = overlayLayer.getAll();
        if(vectorElementVector == null) return;
        Logger.vv("processDynamicSettingForElements: Started - NewZoom: %.2f PrevZoom: %.2f overlayLayer %s vectorElementVector size=%s,  ", newZoom, prevZoom, overlayLayer.getLayerName(), vectorElementVector.size());

        long start = System.currentTimeMillis();


        for (int i = 0; i < vectorElementVector.size(); i++) {

            //  0. Get element and its meta data...
            VectorElement next = vectorElementVector.get(i);


            StringVariantMap metaData = next.getMetaData();
            if(metaData == null) continue;

            boolean bEnabled = false;
            // A missing enabled key counts as disabled, so only elements flagged true are styled.
            boolean hasEnabled = metaData.has_key("dynamicOverlaySettings.enabled");
            if(hasEnabled) {
                bEnabled = metaData.get("dynamicOverlaySettings.enabled").getBool();
            }
            if(!bEnabled) continue;



            //  Get DynamicOverlaySettings from metadata
            String fromJson = metaData.get("dynamicOverlaySettings.zooms").getString();
            // createMetaData writes the zooms key only when the settings are enabled and have at
            // least one zoom level.
            DynamicOverlaySettings dynamicOverlaySettings = MapOverlayResponseItem.DynamicOverlaySettings.fromJson(fromJson);

            //-----------------------------------------------------------------------------------
            //  1. Get the zoom range for dynamic options
            //-----------------------------------------------------------------------------------
            DynamicOverlaySettings.Zoom startZoom = null;
            DynamicOverlaySettings.Zoom endZoom = null;
            List<DynamicOverlaySettings.Zoom> zoomLevels = dynamicOverlaySettings.zoomLevels;

            // Elements with no zoom stops are left untouched.
            if(dynamicOverlaySettings.zoomLevels == null) continue;
            if(dynamicOverlaySettings.zoomLevels.isEmpty()) continue;

            //  Get the max and min zoom values
            startZoom = zoomLevels.get(0);
            // Defaults to the first and last stop, so a zoom outside every pair still gets bounds.
            // The loop below narrows this to the first adjacent pair containing newZoom and
            // assumes the stops ascend by value. Example: with stops 16, 18 and 20, zoom 19 gives
            // (18, 20) and zoom 21 keeps (16, 20).
            endZoom = zoomLevels.get(zoomLevels.size() - 1);



            //  Work out which range in the zoom levels - there may be more than
            //  2 on the point...
            for(int z = 0; z < zoomLevels.size() -1; z++) {
                DynamicOverlaySettings.Zoom tmpStartZoom = zoomLevels.get(z);
                DynamicOverlaySettings.Zoom tmpEndZoom = zoomLevels.get(z+1);
                // Both bounds are inclusive, so a zoom equal to a shared stop matches the earlier
                // pair. Example: zoom 18 matches (16, 18).
                if (newZoom >= tmpStartZoom.value && newZoom <= tmpEndZoom.value) {
                    startZoom = tmpStartZoom;
                    endZoom = tmpEndZoom;
                    break;
                }
            }

            // Both are taken from list entries, so they are null only if the list holds null
            // entries.
            if(startZoom == null || endZoom == null) continue;



            //-----------------------------------------------------------------------------------
            //  2. Determine if the style should change
            //-----------------------------------------------------------------------------------
            //  Determine if the new zoom is in range of the zoom and it the previous zoom was outside of the zoom range
            boolean restyle;
            // Skips work when both zooms sit at or past one end of the range, because the clamped
            // alpha would not change there. Example: for range 16–18, previous 19 to new 20 is
            // skipped, while previous 17 to new 19 restyles. The zoom-out branch is reached only
            // when newZoom is below the first stop.
            if(newZoom >= startZoom.value) {
                //  Zoom in
                restyle = !(newZoom >= endZoom.value && prevZoom >= endZoom.value);
            } else {
                //  Zoom out
                restyle = !(prevZoom <= startZoom.value);
            }


            //-----------------------------------------------------------------------------------
            //  3. Dispatch processing or style to the executor
            //-----------------------------------------------------------------------------------
            //  Create variables required outside of the executor
            final DynamicOverlaySettings.Zoom localStartZoom = startZoom;
            // The lambda needs effectively final captures, and startZoom and endZoom are
            // reassigned above.
            final DynamicOverlaySettings.Zoom localEndZoom = endZoom;
            boolean finalRestyle = restyle;
            // Each element is styled on a pool thread. Visibility is still re-evaluated when
            // restyle is false.
            getExecutor().execute(() -> {
                applyDynamicStyle(next, localStartZoom, localEndZoom, newZoom, finalRestyle, inRange, overlayLayer);
            });


        }

        // Queued after the style tasks, so the single pool thread runs it after they finish.
        getExecutor().execute(() -> {
            logFinished(start, overlayLayer, vectorElementVector);
        });



    }


    private static void logFinished(long start, VectorElementMapLayer overlayLayer, VectorElementVector vectorElementVector) {
        long end = System.currentTimeMillis();

        // Milliseconds to seconds. Example: 1500 ms logs as 1.500.
        double seconds = (end - start) / 1000.00;
        Logger.vv("processDynamicSettingForElements: Finished in %.3f seconds overlayLayer %s vectorElementVector size=%s,  ", seconds, overlayLayer.getLayerName(), vectorElementVector.size());

    }


    /**
     * Computes the new alpha from the overlay opacity settings and the zooms
     */
    private short computeAlpha(float startOpacityValue, float endOpacityValue, float startZoomValue, float endZoomValue, float currentZoomValue) {

        Logger.vv("getAlpha: startOpacityValue=%s, endOpacityValue=%s, startZoomValue=%s, endZoomValue=%s, currentZoomValue=%s,  ", startOpacityValue, endOpacityValue, startZoomValue, endZoomValue, currentZoomValue);

        short alphaText = 0;

        // If same opacity and zoom in between    - ZOOM IN TO STYLE
        if ((startOpacityValue == endOpacityValue && startZoomValue < currentZoomValue && currentZoomValue < endZoomValue)) {
            // With equal opacities strictly inside the range, alpha ramps over the outer 15% at
            // each end instead of staying flat.
            float startZoomStop, endZoomStop, startZoomRamp, endZoomRamp, pct;

            //  If the same opacity and zoom is in between we need to ramp quickly...
            //  Simulate opacity - zoom in the middle

            // Determine if we are more towards the end or the start of the zooms
            if(startZoomValue < currentZoomValue && currentZoomValue < endZoomValue
                    && startOpacityValue == endOpacityValue) {

                // Example: zooms 16–20 with opacity 0 give a range of 4. Zoom 16.3 lies in the
                // first half and ramps 0 to 1 over 16–16.6, giving 0.5 and an alpha of 127. Zoom
                // 18 is not below the halfway point, so it uses the 19.4–20 ramp.
                float zoomRange = endZoomValue - startZoomValue;
                float pctZoom = currentZoomValue - startZoomValue;

                //  Calculate the Zoom percentage into the zoom range to determine start, middle or end
                if (pctZoom < (zoomRange * 0.50f)) {
                    //  0 - 50%
                    startZoomStop = startZoomValue;
                    endZoomStop = startZoomValue + ((zoomRange) * 0.15f); // 15% into the zoom range
                    startZoomRamp = startZoomStop;
                    endZoomRamp = endZoomStop;

                    // 0 ramps up to 1 and 1 ramps down to 0. Any other shared opacity stays flat.
                    if (startOpacityValue != endOpacityValue) {
                        endOpacityValue = -1.0f;
                    } else if (startOpacityValue == 0.0f) {
                        endOpacityValue = 1.0f;
                    } else if (startOpacityValue == 1.0f) {
                        endOpacityValue = 0.0f;
                    } else {
                        endOpacityValue = startOpacityValue;
                    }

                } else {
                    //  50 - 100
                    startZoomStop = startZoomValue + (zoomRange * 0.85f); // 85% into the zoom range
                    endZoomStop = endZoomValue;
                    startZoomRamp = startZoomStop;
                    endZoomRamp = endZoomStop;

                    // The ramp ends at the shared opacity and starts from its opposite for 0 or 1.
                    // Example: shared 0 is 1 at 85% of the range and fades to 0 at the end.
                    if (startOpacityValue != endOpacityValue) {
                        startOpacityValue = -1.0f;
                    } else if (startOpacityValue == 0.0f) {
                        startOpacityValue = 1.0f;
                    } else if (startOpacityValue == 1.0f) {
                        startOpacityValue = 0.0f;
                    }
                }

                pct = calculateZoomFactor(startZoomRamp, endZoomRamp, currentZoomValue);
                float result = startOpacityValue + ((endOpacityValue - startOpacityValue) * pct);
                Logger.vv("getPctRange: result %s", result);
                // Opacity 0–1 is scaled to 0–255 and truncated. Example: 0.5 becomes 127.
                alphaText = (short) (result * 255.0f);
                Logger.vv("getAlpha: alphaText %s", alphaText);


            }
        } else {
            // Linear interpolation with a clamped factor. Example: stops 16 at opacity 0 and 20 at
            // opacity 1, at zoom 17, give a factor of 0.25 and an alpha of 63. Zooms outside the
            // range give the nearer stop's opacity.
            float pct = calculateZoomFactor(startZoomValue, endZoomValue, currentZoomValue);
            float result = startOpacityValue + ((endOpacityValue - startOpacityValue) * pct);
            Logger.vv("getPctRange: result %s", result);
            alphaText = (short) (result * 255.0f);
            Logger.vv("getAlpha: alphaText %s", alphaText);


        }
        return alphaText;
    }


    /**
     * Returns a value between 0.f and 1.0f
     * showing where the currentZoom is in relationship to startZoom and endZoom
     */
    private static float calculateZoomFactor(float startZoom, float endZoom, float currentZoom) {
        Logger.vv("calculateZoomFactor: minZoom=%s, maxZoom=%s, currentZoom=%s,  ", startZoom, endZoom, currentZoom);

        // Equal start and end give ±Infinity, which clamps to 1 or 0. They give NaN when current
        // equals them; NaN passes both clamps and casts to an alpha of 0.
        float pct = (currentZoom - startZoom) / (endZoom - startZoom);
        if (pct > 1.0f) pct = 1.0f;
        if (pct < 0.0f) pct = 0.0f;
        Logger.vv("getCurrentZoomPercent: pct %s ", pct);
        return pct;

    }


    private ExecutorService getExecutor() {
        if(executor == null || executor.isShutdown()) {
            // Created lazily with a single thread so tasks run in order, and rebuilt after onDestroy.
            executor = Executors.newSingleThreadExecutor();

        }
        return executor;
    }


    /**
     *  Applies a new style to the element passed in
     */
    private void applyDynamicStyle(VectorElement vectorElement, DynamicOverlaySettings.Zoom startZoom,
                                   DynamicOverlaySettings.Zoom endZoom, final float currentZoom, boolean restyleNeeded,   boolean inRange, final VectorElementMapLayer overlayLayerReference) {

       if(vectorElement instanceof Polygon) {

            //-----------------------------------------------------------------------------------
            //  1. Re-style the element if required
            //-----------------------------------------------------------------------------------
            if(restyleNeeded) {

                //  Create the new style and apply to the polygon
                Polygon polygon = (Polygon) vectorElement;
                // A new style replaces the old one. The line width and both RGB values are kept
                // and only the alphas change.
                PolygonStyle polygonStyle = polygon.getStyle();


                Logger.vv("createNewPolygonStyleWithDynamicSettings: currentPolygonStyle=%s, startZoom=%s, endZoom=%s, currentZoom=%s,  ", polygonStyle, startZoom, endZoom, currentZoom);


                LineStyle lineStyle = polygonStyle.getLineStyle();
                Color lineColor = lineStyle.getColor();

                float startOpacityValue = startZoom.borderFillOpacity;
                float endOpacityValue = endZoom.borderFillOpacity;
                float startZoomValue = startZoom.value;
                float endZoomValue = endZoom.value;

                // The border alpha comes from borderFillOpacity and the fill alpha from
                // fillOpacity, both over the same zoom pair.
                short alphaBorder = computeAlpha(startOpacityValue, endOpacityValue, startZoomValue, endZoomValue, currentZoom);
                Logger.vv("createNewPolygonStyleWithDynamicSettings: alphaBorder %s", alphaBorder);

                Color newLineColor = new Color(lineColor.getR(), lineColor.getG(), lineColor.getB(), alphaBorder);
                LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();

                lineStyleBuilder.setWidth(lineStyle.getWidth());
                lineStyleBuilder.setColor(newLineColor);

                PolygonStyleBuilder builder = new PolygonStyleBuilder();

                Color fillColor = polygonStyle.getColor();
                startOpacityValue = startZoom.fillOpacity;
                endOpacityValue = endZoom.fillOpacity;
                startZoomValue = startZoom.value;
                endZoomValue = endZoom.value;
                short alphaFill = computeAlpha(startOpacityValue, endOpacityValue, startZoomValue, endZoomValue, currentZoom);
                Logger.vv("createNewPolygonStyleWithDynamicSettings: alphaFill %s", alphaFill);
                Color newFillColor = new Color(fillColor.getR(), fillColor.getG(), fillColor.getB(), alphaFill);
                builder.setColor(newFillColor);


                builder.setLineStyle(lineStyleBuilder.buildStyle());

                polygonStyle = builder.buildStyle();

                polygon.setStyle(polygonStyle);
            }

            //-----------------------------------------------------------------------------------
            //  2. Element Visibility
            //-----------------------------------------------------------------------------------
            //  Make the element invisible if no opacity or if not in the in-range set
             if (vectorElement.isVisible()) {
                // Visibility depends only on the fill alpha. The polygon is hidden when out of
                // range or fully transparent, and shown only when in range with alpha above 0.
                boolean colorAlpha = ((Polygon) vectorElement).getStyle().getColor().getA() == 0;
                if(!inRange || colorAlpha) {
                    vectorElement.setVisible(false);
                }
            }
            //  Make the element visible if opacity > 0 and in range set
            if(!vectorElement.isVisible()) {

                boolean colorAlpha = ((Polygon) vectorElement).getStyle().getColor().getA() > 0;
                if(inRange && colorAlpha ) {
                    vectorElement.setVisible(true);
                }
            }
        }
        else if(vectorElement instanceof Text) {

            //-----------------------------------------------------------------------------------
            //  1. Text Style
            //-----------------------------------------------------------------------------------
            if(restyleNeeded) {

                Text text = (Text) vectorElement;
                TextStyle currentTextStyle = text.getStyle();

                Logger.vv("createNewTextStyleWithDynamicSettings: curTextStyle=%s, startZoom=%s, endZoom=%s, currentZoom=%s,  ", currentTextStyle, startZoom, endZoom, currentZoom);

                //  Create the new text style with the new opacity
                TextStyleBuilder styleBuilder;
                float startOpacityValue = startZoom.textOpacity;
                float endOpacityValue = endZoom.textOpacity;
                float startZoomValue = startZoom.value;
                float endZoomValue = endZoom.value;

                short alphaText = computeAlpha(startOpacityValue, endOpacityValue, startZoomValue, endZoomValue, currentZoom);
                Logger.vv("createNewTextStyleWithDynamicSettings: alphaText %s", alphaText);

                // Built from the default builder and default text colour, not from the element's
                // current style, so other earlier text settings are not carried over.
                styleBuilder = Defaults.defaultTextStyleBuilder();

                Color currentTextColor = Colours.defaultTextColor();
                Color newTextColor = new Color(currentTextColor.getR(), currentTextColor.getG(), currentTextColor.getB(), alphaText);
                styleBuilder.setColor(newTextColor);
                styleBuilder.setBorderColor(newTextColor);
                styleBuilder.setStrokeColor(newTextColor);
                // Placement priority follows the alpha value, from 0 to 255.
                styleBuilder.setPlacementPriority(alphaText);

                TextStyle textStyle = styleBuilder.buildStyle();

                //  Set the style back onto the text object
                text.setStyle(textStyle);

            }

            //-----------------------------------------------------------------------------------
            //  2. Element Visibility
            //-----------------------------------------------------------------------------------
            //  Make the element invisible if no opacity
            boolean colorAlpha;
            // Text visibility depends only on alpha; inRange is not checked for labels.
            if (vectorElement.isVisible()) {
                colorAlpha = ((Text) vectorElement).getStyle().getColor().getA() == 0;

                if(colorAlpha) {
                    vectorElement.setVisible(false);
                }
            }
            //  Make the element visible if opacity > 0
            if(!vectorElement.isVisible()) {
                colorAlpha = ((Text) vectorElement).getStyle().getColor().getA() > 0;
                if(colorAlpha) {
                    vectorElement.setVisible(true);
                }
            }
        }

    }


}
