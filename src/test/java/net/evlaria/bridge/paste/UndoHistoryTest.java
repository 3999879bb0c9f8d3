/*
 * Tests UndoHistory's per-owner stacks: newest-first pops, the step limit and changes to it, and
 * steps that are not kept.
 */
package net.evlaria.bridge.paste;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class UndoHistoryTest {
    /**
     * A step holding n records along x in world w.
     */
    static UndoHistory.Step<String, String> step(String code, int n) {
        UndoBuffer<String> b = new UndoBuffer<>();
        for (int i = 0; i < n; i++) b.record(i, 0, 0, "s");
        return new UndoHistory.Step<>("w", code, b);
    }

    /** Newest first per owner; the limit (also lowered) drops the oldest; empty steps and limit 0 keep nothing. */
    @Test
    void limitAndEmptySteps() {
        UUID a = UUID.randomUUID(), o = UUID.randomUUID();
        UndoHistory<String, String> h = new UndoHistory<>(2);
        // Limit 2 keeps B and C; the empty step E is not stored, and o's step goes on o's own
        // stack.
        for (String c : List.of("A", "B", "C")) h.push(a, step(c, 1));
        h.push(a, step("E", 0));
        h.push(o, step("O", 1));
        assertEquals("C", h.pop(a).code());
        assertEquals("B", h.pop(a).code());
        assertNull(h.pop(a));
        h.push(o, step("P", 1));
        h.setMaxSteps(1);
        // After the limit drops to 1, pushing Q leaves only Q of O, P and Q.
        h.push(o, step("Q", 1));
        assertEquals(1, h.size(o));
        h.setMaxSteps(0);
        // At limit 0 R is not kept, yet Q, pushed before, still pops.
        h.push(o, step("R", 1));
        assertEquals("Q", h.pop(o).code());
        assertNull(h.pop(o));
    }
}
