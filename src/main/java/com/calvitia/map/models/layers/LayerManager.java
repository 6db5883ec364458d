/*
 * Keeps a registry of property layer sets keyed by property id, plus a building-to-property index
 * that addPropertyLayer fills from each property's building layers. Building lookups go through
 * that index to the owning property and then to its building layers. Registry changes and lookups
 * are done while holding the propertyLayers lock. Separately, a top vector layer is created lazily
 * once a main map fragment exists, and addPropertyLayer moves it to the top each time it registers
 * a property.
 */
package com.calvitia.map.models.layers;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.carto.core.MapRange;
import com.carto.layers.VectorElementEventListener;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.views.MainMapFragment;
import com.calvitia.map.views.MapViewAndBaseProjectionProvider;

import javax.annotation.Nonnull;

public class LayerManager {
    private final SparseArray<PropertyLayers> propertyLayers;
    /**
     * Maps building id to property id. Entries are added when their property is added and removed
     * when it is deleted.
     */
    private final SparseIntArray buildingToProperty;
    private VectorElementMapLayer topLayer;
    private final CalvitiaMapApi mapApi;
    public LayerManager(@Nonnull CalvitiaMapApi calvitiaMapApi) {
        this.propertyLayers = new SparseArray<>();
        this.buildingToProperty = new SparseIntArray();
        this.mapApi = calvitiaMapApi;
    }
    /**
     * Returns null while the main map fragment is missing, so callers get null and a later call
     * tries again. The layer covers zoom 3 to 25 and is built with no spatial index or simplifier.
     */
    private VectorElementMapLayer createTopLayer() {
        final MainMapFragment mainMapFragment = mapApi.getCalvitiaMapManager().getMainMapFragment();
        if( mainMapFragment == null ) return null;
        return new VectorElementMapLayer.Builder(mapApi.getCoreApi(), mainMapFragment)
                .setMapRange(new MapRange(3, 25))
                .useSpatialIndex(false)
                .useGeometrySimplifier(false)
                .setLayerPlacement(2)
                .setLayerName("top-layer")
                .build();
    }
    /**
     * Destroys every property, then the top layer, and empties both maps. A later getTopLayer or
     * addPropertyLayer can create a new top layer.
     */
    public void onDestroy() {
        synchronized( this.propertyLayers ) {
            for( int i = 0; i < this.propertyLayers.size(); i++ ) {
                PropertyLayers pl = this.propertyLayers.valueAt(i);
                pl.onDestroy();
            }

            this.propertyLayers.clear();
            if( this.topLayer != null ) {
                this.topLayer.onDestroy();
                this.topLayer = null;
            }
            this.buildingToProperty.clear();
        }
    }
    /**
     * Creates the layer on first use outside the propertyLayers lock; it may still return null if
     * no fragment is available.
     */
    public VectorElementMapLayer getTopLayer() {
        if( this.topLayer == null ) {
            this.topLayer = createTopLayer();
        }
        return this.topLayer;
    }
    /**
     * An unmapped building gets property id 0, the SparseIntArray default, so the lookup then goes
     * to whatever is registered under 0, if anything.
     */
    public BuildingLayers getBuildingLayers(int buildingId) {
        BuildingLayers buildingLayers;
        synchronized( this.propertyLayers ) {
            int propertyId = this.buildingToProperty.get( buildingId );
            final PropertyLayers propertyLayer = propertyLayers.get( propertyId );
            buildingLayers = propertyLayer != null ? propertyLayer.getBuildingLayers( buildingId ) : null;
        }
        return buildingLayers;
    }
    public PropertyLayers getPropertyLayer(int propertyId) {
        PropertyLayers propertyLayers;
        synchronized( this.propertyLayers ) {
            propertyLayers = this.propertyLayers.get(propertyId);
        }
        return propertyLayers;
    }

    /**
     * Does nothing if the property is already registered; the listeners and provider passed on a
     * repeat call are ignored. A new property's layers are created with selected true, and each of
     * its building ids is mapped to it, replacing any earlier mapping for that id.
     */
    public void addPropertyLayer(int propertyId, VectorElementEventListener vectorElementEventListener, ICalvitiaVectorTileClicked calvitiaVectorTileClickedCallback, MapViewAndBaseProjectionProvider mapViewAndBaseProjectionProvider, @Nonnull CalvitiaMapApi calvitiaMapApi) {
        synchronized( this.propertyLayers ) {
            final Integer id = propertyId;
            final PropertyLayers propertyLayerExists = this.propertyLayers.get(id);
            if( propertyLayerExists == null ) {
                final PropertyLayers propertyLayers = new PropertyLayers(id, vectorElementEventListener, calvitiaVectorTileClickedCallback, true, mapViewAndBaseProjectionProvider, calvitiaMapApi);
                this.propertyLayers.put(propertyId, propertyLayers);
                final SparseArray<BuildingLayers> buildingsLayers = propertyLayers.getBuildingLayersSparseArray();
                for( int i = 0; i < buildingsLayers.size(); ++i ) {
                    final int key = buildingsLayers.keyAt(i);
                    this.buildingToProperty.put(key, propertyId);
                }
                // The top layer is created here as well as in getTopLayer, so it exists once the
                // first property arrives if a fragment is available.
                if( this.topLayer == null ) {
                    this.topLayer = createTopLayer();
                }
                // The top layer cannot be created while the main map fragment is missing
                if( this.topLayer != null ) {
                    topLayer.moveLayerToTop();
                }
            }
        }
    }

    /**
     * Removes the layers of the given property from the map and drops its building mappings.
     */
    public void deletePropertyLayers(int propertyId) {
        // For each building, the index entry is removed only when indexOfKey finds it, since
        // removeAt needs a valid index. Then that building's layers are deleted from the map.
        // Removing an unknown property id from the registry at the end has no effect.
        synchronized( this.propertyLayers ) {
            final PropertyLayers propertyLayers = this.propertyLayers.get( propertyId );
            if( propertyLayers != null ) {
                final SparseArray<BuildingLayers> buildingLayersSparseArray = propertyLayers.getBuildingLayersSparseArray();
                for( int i = 0; i < buildingLayersSparseArray.size(); i++ ) {
                    final int buildingId = buildingLayersSparseArray.keyAt( i );
                    final BuildingLayers buildingLayers = buildingLayersSparseArray.valueAt( i );
                    final int indexOfBuilding = this.buildingToProperty.indexOfKey( buildingId );
                    if( indexOfBuilding >= 0 ) {
                        this.buildingToProperty.removeAt( indexOfBuilding );
                    }
                    buildingLayers.deleteFromMap();
                }
                buildingLayersSparseArray.clear();
                propertyLayers.clear();
            }
            this.propertyLayers.remove( propertyId );
        }
    }

    /**
     * Despite its name, it only calls refreshAllText on each registered property; no style is
     * reapplied here.
     */
    public void refreshAllStyles() {
        synchronized( this.propertyLayers ) {
            for( int i = 0; i < this.propertyLayers.size(); i++ ) {
                PropertyLayers pl = this.propertyLayers.valueAt(i);
                if( pl != null ) {
                    pl.refreshAllText();
                }
            }
        }
    }

    /**
     * Passes the style down to each registered property, skipping null entries.
     */
    public void applyMapStyle(int mapStyle) {
        synchronized( this.propertyLayers ) {
            for( int i = 0; i < this.propertyLayers.size(); i++ ) {
                PropertyLayers pl = this.propertyLayers.valueAt(i);
                if( pl != null ) {
                    pl.applyStyle( mapStyle );
                }
            }
        }
    }

    /**
     * Passes the perspective down the same way. EntityVectorElements.setVisible separately reads
     * MapParams.mapPerspective to decide whether 3D polygons show.
     */
    public void applyMapPerspective(int mapPerspective) {
        synchronized( this.propertyLayers ) {
            for( int i = 0; i < this.propertyLayers.size(); i++ ) {
                PropertyLayers pl = this.propertyLayers.valueAt(i);
                if( pl != null ) {
                    pl.applyMapPerspective( mapPerspective );
                }
            }
        }
    }
}
