package net.evlaria.bridge.payload;

import java.util.Objects;

/** A grid of map tiles, each 16384 map colours (128 rows of 128). */
public final class MapArt {

    private final int mapsX;
    private final int mapsY;
    /** Row by row from the top left. */
    private final byte[][] tiles;

    MapArt(int mapsX, int mapsY, byte[][] tiles) {
        this.mapsX = mapsX;
        this.mapsY = mapsY;
        // Tiles are kept as given. The decoder has already checked that there are mapsX * mapsY of
        // them, each 16384 bytes.
        this.tiles = tiles;
    }

    public int mapsX() {
        return mapsX;
    }

    public int mapsY() {
        return mapsY;
    }

    public int mapCount() {
        return tiles.length;
    }

    /** Tile in column {@code tx}, row {@code ty} (row 0 at the top). Shared, not copied. */
    public byte[] tile(int tx, int ty) {
        Objects.checkIndex(tx, mapsX);
        Objects.checkIndex(ty, mapsY);
        // Row-major order. With mapsX 3, column 1 of row 2 is tiles[7].
        return tiles[ty * mapsX + tx];
    }
}
