/*
 * Checks that UndoBuffer replays exactly what was recorded, refuses records once sealed, and
 * reports each chunk column it touched.
 */
package net.evlaria.bridge.paste;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class UndoBufferTest {
    /**
     * Drains the cursor until next gives null; collecting into a set makes replay order
     * irrelevant.
     */
    static Set<String> replay(UndoBuffer<String> b) {
        Set<String> got = new HashSet<>();
        UndoBuffer.Cursor<String> c = b.cursor();
        for (UndoBuffer.Entry<String> e; (e = c.next()) != null; ) got.add(e.x + " " + e.y + " " + e.z + " " + e.state);
        return got;
    }

    /** Negative coordinates and a full section replay exactly; chunk columns are distinct; sealed rejects records. */
    @Test
    void replaysWhatWasRecorded() {
        UndoBuffer<String> b = new UndoBuffer<>();
        Set<String> want = new HashSet<>();
        // Points on chunk borders and at the world's y limits of -64 and 319.
        for (int[] p : new int[][] {{-1, -64, -17}, {-16, 319, 15}, {0, 0, -32}, {15, 16, -17}, {-17, 5, 16}}) {
            b.record(p[0], p[1], p[2], "s" + p[1]);
            want.add(p[0] + " " + p[1] + " " + p[2] + " s" + p[1]);
        }
        // 4096 records fill one 16×16×16 section at x and z 32 to 47 and y 48 to 63: x comes from
        // the low 4 bits of i, z from the next 4, y from the rest.
        for (int i = 0; i < 4096; i++) {
            b.record(32 + (i & 15), 48 + (i >> 8), 32 + (i >> 4 & 15), "f" + i % 3);
            want.add(32 + (i & 15) + " " + (48 + (i >> 8)) + " " + (32 + (i >> 4 & 15)) + " f" + i % 3);
        }
        b.seal();
        assertThrows(IllegalStateException.class, () -> b.record(0, 0, 0, "x"));
        assertEquals(want, replay(b));
        assertEquals(4101, b.size());
        Set<String> cols = new HashSet<>();
        b.chunkColumns().forEach(k -> cols.add(Arrays.toString(k)));
        // A column is floor(x/16), floor(z/16): -1,-17 gives [-1,-2], 15,-17 gives [0,-2] like
        // 0,-32, and the full section gives [2,2].
        assertEquals(Set.of("[-1, -2]", "[-1, 0]", "[0, -2]", "[-2, 1]", "[2, 2]"), cols);
        assertEquals(5, b.chunkColumns().size());
    }
}
