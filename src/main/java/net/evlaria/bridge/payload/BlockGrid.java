package net.evlaria.bridge.payload;

import java.util.List;
import java.util.Set;

/**
 * A build's blocks as palette indices. Cell {@code i} is at x = i % sx, z = (i / sx) % sz,
 * y = i / (sx * sz).
 */
public final class BlockGrid {

    /**
     * Cell values index the palette, and a palette entry counts as air only if it is one of these
     * three names.
     */
    private static final Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

    private final int sx;
    private final int sy;
    private final int sz;
    private final List<String> palette;
    private final int[] blocks;
    private final boolean[] air;

    /** Callers check that {@code blocks} has sx*sy*sz valid palette indices. */
    BlockGrid(int sx, int sy, int sz, List<String> palette, int[] blocks) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.palette = List.copyOf(palette);
        // The array is kept as given, not copied, so the caller must not change it afterwards.
        this.blocks = blocks;
        // Indexed by palette index, so every value in blocks must be below palette.size(), or air
        // lookups throw.
        this.air = new boolean[palette.size()];
        for (int p = 0; p < air.length; p++) {
            air[p] = AIR.contains(palette.get(p));
        }
    }

    public int sizeX() {
        return sx;
    }

    public int sizeY() {
        return sy;
    }

    public int sizeZ() {
        return sz;
    }

    public List<String> palette() {
        return palette;
    }

    public int volume() {
        return blocks.length;
    }

    public int paletteIndex(int i) {
        return blocks[i];
    }

    public int x(int i) {
        return i % sx;
    }

    public int y(int i) {
        // y changes slowest. For sx = 3 and sz = 3, cell 13 is x 1, z 1, y 1.
        return i / (sx * sz);
    }

    public int z(int i) {
        return (i / sx) % sz;
    }

    /** Per palette index: whether it is one of the three air blocks. A copy. */
    public boolean[] airMask() {
        return air.clone();
    }

    /** Cells whose block is not air. */
    public long solidCount() {
        // Counted in a long so the total can never overflow, whatever the volume.
        long n = 0;
        for (int p : blocks) {
            if (!air[p]) n++;
        }
        return n;
    }
}
