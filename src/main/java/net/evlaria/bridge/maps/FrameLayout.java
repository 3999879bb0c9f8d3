package net.evlaria.bridge.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure geometry for laying a map-art grid into item frames: turns a clicked wall block + face + wall-aligned
 * "right" vector into concrete frame coordinates. Bukkit-free so it is unit-testable; the caller supplies the horizontal
 * facing (from {@link org.bukkit.block.BlockFace#getModX()}/{@code getModZ()}).
 *
 * <p>A frame sits one block out from the wall along the facing, so it hangs on the wall block's outer face.
 */
public final class FrameLayout {

	/** One frame to create: world position and which tile of the grid it shows. */
	public record Slot(int x, int y, int z, int tileX, int tileY) {
	}

	private FrameLayout() {
	}

	/**
	 * Plan the frames of a {@code mapsX x mapsY} grid anchored at the clicked wall block.
	 *
	 * <p>The frame block of column {@code tx}, row {@code ty} is the wall block offset one step out along the facing
	 * ({@code fx,fz}), then {@code tx} steps along the wall-aligned right vector ({@code rx,rz}), then {@code ty} steps down:
	 * <pre>{@code
	 *   frameBlock = wall + face + right*tx - up*ty
	 * }</pre>
	 *
	 * @param fx, fz horizontal facing pointing OUT of the wall toward the room (unit, exactly one of them non-zero)
	 */
	public static List<Slot> layout(int wx, int wy, int wz, int fx, int fz, int mapsX, int mapsY) {
		// The check admits only the four unit horizontal facings; a diagonal or zero facing would
		// yield a zero or non-unit right vector and overlapping frames.
		if (Math.abs(fx) + Math.abs(fz) != 1) {
			throw new IllegalArgumentException("face must be horizontal");
		}
		// Example: facing east (1,0) gives right (0,-1), so columns run toward negative z.
		int rx = fz; // right = face rotated 90deg about the vertical axis
		int rz = -fx;
		List<Slot> out = new ArrayList<>(mapsX * mapsY);
		for (int ty = 0; ty < mapsY; ty++) {
			for (int tx = 0; tx < mapsX; tx++) {
				// Rows go down from the clicked block, so the clicked block's row is the top row
				// of the grid.
				out.add(new Slot(wx + fx + rx * tx, wy - ty, wz + fz + rz * tx, tx, ty));
			}
		}
		return out;
	}

	/**
	 * The wall block directly behind a frame's block (due to {@link #layout}'s one-block stand-off).
	 */
	public static int[] wallBehind(Slot s, int fx, int fz) {
		// Inverse of the stand-off added in layout; fx and fz must be the same facing used there.
		return new int[] {s.x() - fx, s.y(), s.z() - fz};
	}
}
