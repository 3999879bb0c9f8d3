/*
 * Tests PayloadDecoder.decode on hand-made JSON under Limits(4, 3, 2, 2): the mapping from cell
 * index to coordinates, size limits, malformed input, and map art for Part ALL and MAP_ART_ONLY.
 * Each refusal is checked by its PayloadException message.
 */
package net.evlaria.bridge.payload;

import static org.junit.jupiter.api.Assertions.*;
import static net.evlaria.bridge.payload.PayloadDecoder.Part.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class PayloadDecoderTest {
    /**
     * Going by the messages, the first three values bound size x, y and z, and the last bounds the
     * map count.
     */
    static final PayloadDecoder.Limits L = new PayloadDecoder.Limits(4, 3, 2, 2);
    /**
     * Only the decoded length of 16384 bytes matters for a tile here.
     */
    static final String TILE = Base64.getEncoder().encodeToString(new byte[16384]);

    /**
     * A null art leaves out mapArt; the palette has air at index 0 and stone at 1.
     */
    static String json(String size, String blocks, String art) {
        return "{\"code\":\"C\",\"name\":\"N\",\"size\":" + size
                + ",\"palette\":[\"minecraft:air\",\"minecraft:stone\"],\"blocks\":" + blocks
                + (art == null ? "" : ",\"mapArt\":" + art) + "}";
    }

    static String art(int mx, int my, String tiles) {
        return "{\"mapsX\":" + mx + ",\"mapsY\":" + my + ",\"tiles\":[" + tiles + "]}";
    }

    static String err(String json, PayloadDecoder.Part part) {
        return assertThrows(PayloadException.class, () -> PayloadDecoder.decode(json, L, part)).getMessage();
    }

    static String artErr(int mx, int my, String tiles) {
        return err(json("[1,1,1]", "[0]", art(mx, my, tiles)), ALL);
    }

    /** Cell i maps to x, z, y in that order; sizes at the limits pass, one over fails naming both. */
    @Test
    void cellOrderAndSizeLimits() throws Exception {
        int[] b = new int[24];
        b[13] = 1;
        // For size 4×3×2, index i = x + 4·(z + 2·y): 13 = 1 + 4·(1 + 2·1), so x, z and y are all
        // 1.
        BlockGrid g = PayloadDecoder.decode(json("[4,3,2]", Arrays.toString(b), null), L, ALL).grid();
        assertEquals(List.of(1, 1, 1, 1), List.of(g.x(13), g.z(13), g.y(13), g.paletteIndex(13)));
        // The 23 air cells are not counted as solid.
        assertEquals(1, g.solidCount());
        assertEquals("size 5x1x1 exceeds the limit 4x3x2", err(json("[5,1,1]", "[0]", null), ALL));
        for (String s : List.of("[1,4,1]", "[1,1,3]")) assertTrue(err(json(s, "[0]", null), ALL).contains("exceeds"));
        // A zero side is refused even though the empty blocks list matches its zero cells.
        assertEquals("size 0x1x1 has a side below 1", err(json("[0,1,1]", "[]", null), ALL));
    }

    /** Malformed text, blocks and indices are refused with a readable message. */
    @Test
    void malformedInputIsRefused() {
        assertEquals("not valid JSON", err("{", ALL));
        assertEquals("build must be a JSON object", err("[]", ALL));
        assertEquals("blocks has 1 cells, size 2x1x1 needs 2", err(json("[2,1,1]", "[1]", null), ALL));
        // Indices must lie from 0 to the palette size minus one, so 2 and -1 both fail.
        assertEquals("block 0 has index 2, palette has 2", err(json("[1,1,1]", "[2]", null), ALL));
        assertEquals("block 0 has index -1, palette has 2", err(json("[1,1,1]", "[-1]", null), ALL));
        assertEquals("block must be a whole number", err(json("[1,1,1]", "[1.5]", null), ALL));
    }

    /** Map art: count limit, tile size and base64 checked; MAP_ART_ONLY skips blocks and needs art. */
    @Test
    void mapArt() throws Exception {
        assertEquals("map art has 3 maps, the limit is 2", artErr(3, 1, ""));
        // AAAA decodes to 3 bytes.
        assertEquals("tile 0 has 3 bytes, not 16384", artErr(1, 1, "\"AAAA\""));
        assertEquals("tile 0 is not base64", artErr(1, 1, "\"!!\""));
        assertEquals("build has no map art", err(json("[1,1,1]", "[0]", null), MAP_ART_ONLY));
        // Under MAP_ART_ONLY the over-limit size and the string given as blocks are not read; 2×1
        // maps sit exactly at the limit.
        BuildPayload p = PayloadDecoder.decode(json("[9,9,9]", "\"x\"", art(2, 1, "\"" + TILE + "\",\"" + TILE + "\"")),
                L, MAP_ART_ONLY);
        assertNull(p.grid());
        assertEquals(2, p.mapArt().mapCount());
    }
}
