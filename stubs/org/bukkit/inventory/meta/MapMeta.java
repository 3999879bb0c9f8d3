// Stand-in for the Paper API: the map a filled map item shows.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {
    private MapView mapView;

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView map) {
        this.mapView = map;
    }
}
