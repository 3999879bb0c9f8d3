package net.evlaria.bridge.statue;

import java.util.stream.IntStream;

import net.evlaria.bridge.payload.BlockGrid;

import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Which cells of a build a statue shows, and where each piece sits. */
public final class StatueGeometry {

    private StatueGeometry() {
    }

    /** Non-air cells touching air or the grid's edge on one of six sides, in index order. */
    public static int[] visibleIndices(BlockGrid grid) {
        // The mask is a copy, so it is taken once, outside the loop.
        boolean[] air = grid.airMask();
        int sx = grid.sizeX();
        int sy = grid.sizeY();
        int sz = grid.sizeZ();
        // The number of cells in one y layer. i - layer and i + layer are the cells below and
        // above.
        int layer = sx * sz;
        IntStream.Builder out = IntStream.builder();
        for (int i = 0; i < grid.volume(); i++) {
            // Air cells are never shown.
            if (air[grid.paletteIndex(i)]) continue;
            int x = grid.x(i), y = grid.y(i), z = grid.z(i);
            // The edge checks come first, so the neighbour indices below stay inside the grid.
            if (x == 0 || x == sx - 1 || y == 0 || y == sy - 1 || z == 0 || z == sz - 1
                    || air[grid.paletteIndex(i - 1)] || air[grid.paletteIndex(i + 1)]
                    || air[grid.paletteIndex(i - sx)] || air[grid.paletteIndex(i + sx)]
                    || air[grid.paletteIndex(i - layer)] || air[grid.paletteIndex(i + layer)]) {
                // The neighbours are i ± 1 along x, i ± sx along z and i ± layer along y. A solid
                // cell enclosed on all six sides is left out.
                out.add(i);
            }
        }
        return out.build().toArray();
    }

    /**
     * Piece at grid cell (x, y, z), scaled by {@code scale} and turned about the statue's origin
     * by {@code degrees}, clockwise seen from above like a player's yaw (90 turns south to west).
     */
    public static Transformation transformation(int x, int y, int z, int sizeX, int sizeZ,
                                                float scale, float degrees) {
        // JOML turns counter-clockwise seen from above for a positive angle, hence the minus.
        Quaternionf turn = new Quaternionf().rotateY((float) Math.toRadians(-degrees));
        // Centred on x and z, with y rising from the origin. For x 0, sizeX 3 and scale 2, the
        // offset x is (0 - 1.5) * 2 = -3.
        Vector3f offset = new Vector3f((x - sizeX / 2f) * scale, y * scale, (z - sizeZ / 2f) * scale);
        // The offset is turned by the same rotation, so the statue turns as a whole about its
        // origin. transform changes offset in place and returns it.
        return new Transformation(turn.transform(offset), turn,
                new Vector3f(scale, scale, scale), new Quaternionf());
    }

    /** Into [0, 360): -90 gives 270, 360 gives 0. */
    public static float normalizeDegrees(float degrees) {
        // Java's % keeps the dividend's sign: -450 % 360 is -90, and the next line makes it 270.
        float r = degrees % 360f;
        if (r < 0f) r += 360f;
        // A tiny negative can round up to 360; -0 becomes 0 so exact comparisons hold.
        return r >= 360f || r == 0f ? 0f : r;
    }
}
