// Stand-in for the Paper API: a map with its renderers; render() draws it as a client would see it.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

public final class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final Map<MapRenderer, MapCanvas> canvases = new IdentityHashMap<>();
    private boolean locked;
    private boolean trackingPosition = true;
    private boolean unlimitedTracking;

    public MapView(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public List<MapRenderer> getRenderers() {
        return List.copyOf(renderers);
    }

    public void addRenderer(MapRenderer renderer) {
        renderers.add(renderer);
    }

    public boolean removeRenderer(MapRenderer renderer) {
        canvases.remove(renderer);
        return renderers.remove(renderer);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setTrackingPosition(boolean trackingPosition) {
        this.trackingPosition = trackingPosition;
    }

    public void setUnlimitedTracking(boolean unlimitedTracking) {
        this.unlimitedTracking = unlimitedTracking;
    }

    /** Runs every renderer on its own lasting canvas; the colours of the last one drawn, row by row. */
    public byte[] render(Player player) {
        byte[] out = new byte[128 * 128];
        for (MapRenderer r : renderers) {
            MapCanvas canvas = canvases.computeIfAbsent(r, k -> new MapCanvas());
            r.render(this, canvas, player);
            // Copies every pixel of each canvas, transparent ones too, so only the last renderer
            // shows; Bukkit layers them.
            for (int i = 0; i < out.length; i++) out[i] = canvas.getPixel(i % 128, i / 128);
        }
        return out;
    }
}
