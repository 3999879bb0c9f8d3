// Stand-in for the Paper API: draws on a map's canvas whenever the map is rendered.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    /** The stand-in keeps one canvas per renderer, contextual or not. */
    protected MapRenderer(boolean contextual) {
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
