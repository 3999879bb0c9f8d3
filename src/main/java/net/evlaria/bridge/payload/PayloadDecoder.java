/*
 * Turns a build file's JSON text into a BuildPayload, or throws a PayloadException whose short
 * message is shown to players. decode parses the text once, reads code and name, then the optional
 * map art, and only for Part.ALL goes on to size, palette and blocks, so with MAP_ART_ONLY those
 * three may be missing or malformed. The helpers object, array, string and integer turn a missing
 * or mistyped element into a message that names the field. Each count is checked against the
 * limits or the declared size before the matching array is allocated or any tile is decoded.
 */
package net.evlaria.bridge.payload;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Reads a build file (the format is in the README, "Build file format") and checks it against the limits. */
public final class PayloadDecoder {

    /**
     * Decoded bytes in one tile, one map colour for each pixel of a 128 by 128 map.
     */
    private static final int TILE_BYTES = 128 * 128;

    /** Largest accepted size on each axis, and the most maps one build may make. */
    public record Limits(int maxX, int maxY, int maxZ, int maxMaps) {
    }

    /** Which parts to decode: everything, or only what map art needs (blocks are not read). */
    public enum Part { ALL, MAP_ART_ONLY }

    private PayloadDecoder() {
    }

    public static BuildPayload decode(String json, Limits limits, Part part) throws PayloadException {
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (JsonParseException e) {
            // Gson's own message is long and names its classes; players see this text.
            throw new PayloadException("not valid JSON");
        }
        // The top level must be an object; a JSON array or a bare value stops here with "build
        // must be a JSON object".
        JsonObject o = object(root, "build");
        String code = string(o.get("code"), "code");
        String name = string(o.get("name"), "name");
        JsonElement art = o.get("mapArt");
        // A missing mapArt key and an explicit JSON null both mean no map art; any other value
        // that is not an object is refused.
        MapArt mapArt = art == null || art.isJsonNull() ? null : mapArt(object(art, "mapArt"), limits);
        // Returns before grid is called, so blocks are never read and the payload's grid is null.
        if (part == Part.MAP_ART_ONLY) {
            if (mapArt == null) throw new PayloadException("build has no map art");
            return new BuildPayload(code, name, null, mapArt);
        }
        // grid runs after mapArt, so with Part.ALL a bad map art is reported before any block
        // error.
        return new BuildPayload(code, name, grid(o, limits), mapArt);
    }

    private static BlockGrid grid(JsonObject o, Limits limits) throws PayloadException {
        JsonArray size = array(o.get("size"), "size");
        if (size.size() != 3) throw new PayloadException("size must have 3 numbers");
        int sx = integer(size.get(0), "size");
        int sy = integer(size.get(1), "size");
        int sz = integer(size.get(2), "size");
        String dims = sx + "x" + sy + "x" + sz;
        if (sx < 1 || sy < 1 || sz < 1) throw new PayloadException("size " + dims + " has a side below 1");
        // Example: with limits 64x64x64, a size of [65, 1, 1] fails with "size 65x1x1 exceeds the
        // limit 64x64x64".
        if (sx > limits.maxX() || sy > limits.maxY() || sz > limits.maxZ()) {
            throw new PayloadException("size " + dims + " exceeds the limit "
                    + limits.maxX() + "x" + limits.maxY() + "x" + limits.maxZ());
        }
        JsonArray pal = array(o.get("palette"), "palette");
        // Entries are neither de-duplicated nor counted against a limit; an empty palette makes
        // the first block index out of range, since volume is at least 1.
        List<String> palette = new ArrayList<>(pal.size());
        for (JsonElement e : pal) {
            palette.add(string(e, "palette entry"));
        }
        JsonArray blocks = array(o.get("blocks"), "blocks");
        // Long product: the clamped limits allow sizes whose volume overflows an int.
        long volume = (long) sx * sy * sz;
        // Example: size [2, 3, 4] needs exactly 24 cells. Once the counts match, the volume fits
        // an int and can size the cells array.
        if (blocks.size() != volume) {
            throw new PayloadException("blocks has " + blocks.size() + " cells, size " + dims + " needs " + volume);
        }
        int[] cells = new int[blocks.size()];
        for (int i = 0; i < cells.length; i++) {
            int p = integer(blocks.get(i), "block");
            // Example: with a palette of 3 entries, indices 0 to 2 pass and 3 gives "block i has
            // index 3, palette has 3".
            if (p < 0 || p >= palette.size()) {
                throw new PayloadException("block " + i + " has index " + p + ", palette has " + palette.size());
            }
            cells[i] = p;
        }
        return new BlockGrid(sx, sy, sz, palette, cells);
    }

    private static MapArt mapArt(JsonObject o, Limits limits) throws PayloadException {
        int mx = integer(o.get("mapsX"), "mapsX");
        int my = integer(o.get("mapsY"), "mapsY");
        if (mx < 1 || my < 1) throw new PayloadException("map art " + mx + "x" + my + " has a side below 1");
        // Computed as a long so that mapsX times mapsY cannot overflow. Example: 2 by 3 gives 6
        // maps, refused when maxMaps is 5.
        long count = (long) mx * my;
        if (count > limits.maxMaps()) {
            throw new PayloadException("map art has " + count + " maps, the limit is " + limits.maxMaps());
        }
        JsonArray list = array(o.get("tiles"), "tiles");
        if (list.size() != count) {
            throw new PayloadException("map art has " + list.size() + " tiles, " + mx + "x" + my + " needs " + count);
        }
        byte[][] tiles = new byte[list.size()][];
        for (int i = 0; i < tiles.length; i++) {
            try {
                // Only the IllegalArgumentException from invalid base64 is caught; a tile that is
                // not a string still fails through string with "tile must be a string".
                tiles[i] = Base64.getDecoder().decode(string(list.get(i), "tile"));
            } catch (IllegalArgumentException e) {
                throw new PayloadException("tile " + i + " is not base64");
            }
            if (tiles[i].length != TILE_BYTES) {
                throw new PayloadException("tile " + i + " has " + tiles[i].length + " bytes, not " + TILE_BYTES);
            }
        }
        return new MapArt(mx, my, tiles);
    }

    private static JsonObject object(JsonElement e, String what) throws PayloadException {
        if (e == null || !e.isJsonObject()) throw new PayloadException(what + " must be a JSON object");
        return e.getAsJsonObject();
    }

    private static JsonArray array(JsonElement e, String what) throws PayloadException {
        if (e == null || !e.isJsonArray()) throw new PayloadException(what + " must be an array");
        return e.getAsJsonArray();
    }

    private static String string(JsonElement e, String what) throws PayloadException {
        // Numbers and booleans are refused here, though getAsString would turn them into text.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            throw new PayloadException(what + " must be a string");
        }
        return e.getAsString();
    }

    /** A whole number that fits an int; 1.5, "1" or NaN are refused. */
    private static int integer(JsonElement e, String what) throws PayloadException {
        // The cast saturates and turns NaN into 0, so a value survives only if it casts back
        // unchanged. Example: 1.5 becomes 1 and 3e9 becomes Integer.MAX_VALUE, both unequal and
        // refused; the string "1" fails the isNumber test.
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            double d = e.getAsDouble();
            int v = (int) d;
            if (v == d) return v;
        }
        throw new PayloadException(what + " must be a whole number");
    }
}
