/*
 * Unit test of PasteTask writing into an in-memory BlockTarget with a fake clock, checking that a
 * long run of air still counts toward a tick's time budget.
 */
package net.evlaria.bridge.paste;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import net.evlaria.bridge.payload.*;
import org.junit.jupiter.api.Test;

class PasteTaskTest {
    static final List<String> PAL = List.of("air", "stone", "glass");

    static class Target implements BlockTarget<String> {
        final Map<List<Integer>, String> m = new HashMap<>();
        public String get(int x, int y, int z) {
            // Unset cells read as stone below y 1 and as air elsewhere.
            return m.getOrDefault(List.of(x, y, z), y < 1 ? "stone" : "air");
        }
        public void set(int x, int y, int z, String s) {
            m.put(List.of(x, y, z), s);
        }
    }

    /**
     * Builds a grid sx wide, sy high and one deep from the three-entry palette.
     */
    static BlockGrid grid(int sx, int sy, String blocks) throws PayloadException {
        return PayloadDecoder.decode("{\"code\":\"C\",\"name\":\"N\",\"size\":[" + sx + "," + sy + ",1],\"palette\":"
                + "[\"minecraft:air\",\"minecraft:stone\",\"minecraft:glass\"],\"blocks\":" + blocks + "}",
                new PayloadDecoder.Limits(9999, 9, 9, 1), PayloadDecoder.Part.ALL).grid();
    }

    /** A long run of air yields to the budget check. */
    @Test
    void airRunsYieldToBudget() throws Exception {
        int[] b = new int[5000];
        b[4999] = 1;
        // Fake clock: each read returns the next whole number.
        long[] now = {0};
        PasteTask<String> p = new PasteTask<>(grid(5000, 1, Arrays.toString(b)), PAL, false, 0, 5, 0, new Target(),
                new UndoBuffer<>(), () -> now[0]++);
        p.tick(0);
        // One tick stops after 4096 of the 5000 cells, although only the last cell is not air.
        assertEquals(4096 / 5000.0, p.progress());
    }
}
