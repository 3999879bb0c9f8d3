package net.evlaria.bridge.paste;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import net.evlaria.bridge.payload.*;
import org.junit.jupiter.api.Test;

class PasteTaskTest {
    static final List<String> PAL = List.of("air", "stone", "glass");

    static class Target implements BlockTarget<String> {
        final Map<List<Integer>, String> m = new HashMap<>();
        int writes;
        public String get(int x, int y, int z) {
            return m.getOrDefault(List.of(x, y, z), y < 1 ? "stone" : "air");
        }
        public void set(int x, int y, int z, String s) {
            writes++;
            m.put(List.of(x, y, z), s);
        }
    }

    static BlockGrid grid(int sx, int sy, String blocks) throws PayloadException {
        return PayloadDecoder.decode("{\"code\":\"C\",\"name\":\"N\",\"size\":[" + sx + "," + sy + ",1],\"palette\":"
                + "[\"minecraft:air\",\"minecraft:stone\",\"minecraft:glass\"],\"blocks\":" + blocks + "}",
                new PayloadDecoder.Limits(9999, 9, 9, 1), PayloadDecoder.Part.ALL).grid();
    }

    static PasteTask<String> paste(Target t, UndoBuffer<String> u, boolean replaceAir) throws PayloadException {
        PasteTask<String> p = new PasteTask<>(grid(2, 2, "[1,2,0,2]"), PAL, replaceAir, 5, 0, -3, t, u, () -> 0);
        p.tick(1);
        return p;
    }

    /** Air skipped unless replace-air; unchanged blocks not written or recorded; undo holds old states. */
    @Test
    void pastesAtOriginRecordingChanges() throws Exception {
        Target t = new Target();
        t.m.put(List.of(5, 1, -3), "sand");
        UndoBuffer<String> u = new UndoBuffer<>();
        PasteTask<String> p = paste(t, u, false);
        assertTrue(p.isFinished());
        assertEquals(List.of(2L, 1L, 2), List.of(p.placed(), p.unchanged(), t.writes));
        assertEquals(Map.of(List.of(5, 1, -3), "sand", List.of(6, 0, -3), "glass", List.of(6, 1, -3), "glass"), t.m);
        assertEquals(Set.of("6 0 -3 stone", "6 1 -3 air"), UndoBufferTest.replay(u));
        Target r = new Target();
        r.m.put(List.of(5, 1, -3), "sand");
        assertEquals(3, paste(r, new UndoBuffer<>(), true).placed());
        assertEquals("air", r.m.get(List.of(5, 1, -3)));
    }

    /** A long run of air yields to the budget check. */
    @Test
    void airRunsYieldToBudget() throws Exception {
        int[] b = new int[5000];
        b[4999] = 1;
        long[] now = {0};
        PasteTask<String> p = new PasteTask<>(grid(5000, 1, Arrays.toString(b)), PAL, false, 0, 5, 0, new Target(),
                new UndoBuffer<>(), () -> now[0]++);
        p.tick(0);
        assertEquals(4096 / 5000.0, p.progress());
    }
}
