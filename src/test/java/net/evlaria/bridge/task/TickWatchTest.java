/*
 * Feeds TickWatch a tick time and a bridge time per tick, then checks when it reports done and how
 * it sums each phase.
 */
package net.evlaria.bridge.task;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TickWatchTest {
    /** Completes only at the end of the after window; the summary lists each phase in order. */
    @Test
    void phasesAndAfterWindow() {
        TickWatch w = new TickWatch("paste X", "load");
        assertFalse(w.record(10, 0));
        w.phase("paste");
        assertFalse(w.record(60, 5));
        assertFalse(w.record(20, 8));
        w.finishAfter(2);
        assertFalse(w.record(30, 0));
        assertTrue(w.record(50, 1));
        // Bridge shows the bridge time of each phase's longest tick (5 with 60, 1 with 50), and a
        // 50 ms tick is not counted as over 50.
        assertEquals("Server ticks during paste X:"
                + " load 1 ticks avg 10.0 ms max 10.0 ms (bridge 0.0 ms of it), >50 ms: 0;"
                + " paste 2 ticks avg 40.0 ms max 60.0 ms (bridge 5.0 ms of it), >50 ms: 1;"
                + " after 2 ticks avg 40.0 ms max 50.0 ms (bridge 1.0 ms of it), >50 ms: 0", w.summary());
    }
}
