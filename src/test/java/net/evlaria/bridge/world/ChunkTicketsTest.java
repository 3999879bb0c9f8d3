/*
 * Checks how ChunkTickets maps a block area to chunk columns and how it takes and drops plugin
 * chunk tickets on a Harness world, whose ticks complete the loads.
 */
package net.evlaria.bridge.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import net.evlaria.bridge.Harness;
import org.junit.jupiter.api.Test;

class ChunkTicketsTest {
    static String s(List<long[]> cols) {
        StringBuilder b = new StringBuilder();
        cols.forEach(c -> b.append(Arrays.toString(c)));
        return b.toString();
    }

    /** Columns cover the footprint, negative blocks included. */
    @Test
    void columns() {
        // The expected chunks, x -1 to 1 and z -2 to 0, match flooring the blocks -1, 16, -17 and
        // 0 by 16; truncating would give -1 for -17.
        assertEquals("[-1, -2][-1, -1][-1, 0][0, -2][0, -1][0, 0][1, -2][1, -1][1, 0]",
                s(ChunkTickets.columns(-1, -17, 16, 0)));
    }

    /** Tickets taken once per chunk, released; loads ending after release take none; disabled loads nothing. */
    @Test
    void ticketsHeldAndReleased() throws Exception {
        try (Harness h = new Harness()) {
            ChunkTickets t = new ChunkTickets(h.plugin, h.world);
            var f = t.load(List.of(new long[] {0, 0}, new long[] {-1, 3}, new long[] {0, 0}));
            h.tickUntil(f::isDone);
            assertEquals(2, t.size());
            assertEquals(Set.of(h.plugin), h.world.getChunkAt(-1, 3).getPluginChunkTickets());
            t.release();
            assertEquals(Set.of(), h.world.getChunkAt(-1, 3).getPluginChunkTickets());
            ChunkTickets late = new ChunkTickets(h.plugin, h.world);
            var g = late.load(List.of(new long[] {5, 5}));
            // Release comes before the load finishes, so the finished load must not leave a ticket
            // behind.
            late.release();
            h.tickUntil(g::isDone);
            assertEquals(Set.of(), h.world.getChunkAt(5, 5).getPluginChunkTickets());
            // With the third argument false the future is already done without any tick being run.
            assertTrue(new ChunkTickets(h.plugin, h.world, false).load(List.of(new long[] {6, 6})).isDone());
        }
    }
}
