package net.evlaria.bridge.maps;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Paints one 128x128 map-art tile onto a map canvas, once.
 *
 * <p>The pixel walk is split from the Bukkit {@link MapCanvas} callback so it stays testable without a server.
 */
public final class MapArtRenderer extends MapRenderer {

	/** Mirrors {@link MapCanvas#setPixel}; kept as an interface so the walk is unit-testable without a server. */
	@FunctionalInterface
	public interface PixelSink {
		void set(int x, int y, byte color);
	}

	private final byte[] tile;
	private boolean drawn;

	public MapArtRenderer(byte[] tile) {
		super(false); // contextual=false: one canvas shared by every player, so a tile doesn't depend on who is looking
		// 16384 is 128 * 128, one byte per pixel, read row-major by paint.
		if (tile.length != 16384) {
			throw new IllegalArgumentException("tile must be 128x128");
		}
		this.tile = tile;
	}

	/** Write every pixel of {@code tile} through {@code sink}, row-major. */
	public static void paint(byte[] tile, PixelSink sink) {
		for (int py = 0; py < 128; py++) {
			int row = py * 128;
			for (int px = 0; px < 128; px++) {
				// Index is py * 128 + px, so the tile must be stored row by row, top row first.
				sink.set(px, py, tile[row + px]);
			}
		}
	}

	@Override public void render(MapView map, MapCanvas canvas, Player player) {
		// The canvas is shared and keeps its pixels, so repainting every render call would only
		// cost time.
		if (drawn) {
			return; // the image is static; the canvas already holds it
		}
		paint(tile, canvas::setPixel);
		drawn = true;
	}
}
