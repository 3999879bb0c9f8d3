/*
 * Integration tests that send build import, cancel and undo commands as a player on a Harness,
 * then check the placed blocks, the player's messages, boss bars, chunk tickets and the logged
 * tick report. Each test owns a Harness in try-with-resources, and config swaps in a new
 * config.yml mid-test. Commands whose running job must be watched go through server.dispatch and
 * tickUntil; the rest go through h.run.
 */
package net.evlaria.bridge.paste;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.*;
import java.util.logging.Logger;
import net.evlaria.bridge.Harness;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class ImportJobsTest {
    static final String P = "minecraft:oak_planks", S = "minecraft:stone", A = "minecraft:air";

    /**
     * Overwrites all of config.yml, so only the keys in yml are set afterwards, then reloads so
     * the plugin reads them.
     */
    static void config(Harness h, String yml) throws Exception {
        Files.writeString(h.dir.resolve("plugins/EvlaRiaBridge/config.yml"), yml);
        h.plugin.reloadBridgeConfig();
    }

    /** Paste at x y z: corner there, build air keeps world blocks unless --replace-air, messages, bar. */
    @Test
    void importAtCoordinates() throws Exception {
        try (Harness h = new Harness()) {
            h.smallBuild("HUT123");
            h.server.dispatch(h.steve, "build import HUT123 10 62 10");
            // Waiting for the bar to appear first lets the later isEmpty check prove the bar was
            // removed, not that it was never shown.
            h.tickUntil(() -> !h.steve.activeBossBars().isEmpty());
            h.tickUntil(() -> h.plugin.jobs().running() == 0);
            assertTrue(h.steve.activeBossBars().isEmpty());
            // Chunk 0,0 spans x and z 0 to 15 and so holds the whole 10 to 12 footprint; no plugin
            // ticket may stay on it once the job ends.
            assertEquals(Set.of(), h.world.getChunkAt(0, 0).getPluginChunkTickets());
            List<String> m = h.steve.messages();
            assertEquals("Fetching build HUT123...", m.get(0));
            // 3×3×3 is the size in cells and 9 the non-air blocks; the footprint fits in one
            // chunk.
            assertEquals("Pasting Build HUT123 (3×3×3, 9 blocks) at 10 62 10, loading 1 chunks.", m.get(1));
            String d = m.get(2);
            // The duration varies, so only the start and the unchanged count are checked: 8
            // changed plus 1 unchanged make the 9 blocks.
            assertTrue(d.startsWith("Pasted Build HUT123: 8 blocks in ") && d.contains("(1 unchanged)"), d);
            assertEquals(List.of(P, P, S, S), List.of(h.block(10, 62, 10), h.block(12, 62, 12), h.block(11, 62, 11),
                    h.block(11, 63, 11)));
            // --replace-air also writes the build's air cells, which a plain paste leaves as the
            // world's blocks.
            h.run("build import HUT123 20 62 10 --replace-air");
            assertEquals(List.of(P, A), List.of(h.block(20, 62, 10), h.block(21, 63, 11)));
        }
    }

    @Test
    void importAtPlayersBlock() throws Exception {
        try (Harness h = new Harness()) {
            h.smallBuild("HUT123");
            // The corner is the block the player stands in: 20.7, 70, -5.3 floors to 20, 70, -6,
            // so 21, 70, -5 gets the stone one step in on x and z.
            h.steve.teleport(new Location(h.world, 20.7, 70, -5.3));
            h.run("build import HUT123");
            h.steve.teleport(new Location(h.world, -30.2, 80, 4));
            h.run("build import hut123 here");
            assertEquals(List.of(P, S, P, S), List.of(h.block(20, 70, -6), h.block(21, 70, -5), h.block(-31, 80, 4),
                    h.block(-30, 80, 5)));
        }
    }

    /** Undo puts back what each paste changed, newest first, up to undo.max-steps. */
    @Test
    void undoNewestFirstWithinLimit() throws Exception {
        try (Harness h = new Harness()) {
            h.smallBuild("HUT123");
            config(h, "undo:\n  max-steps: 2\n");
            // Pastes at x 0 and 1 overlap on x 1 and 2; with max-steps 2 the first of the three is
            // dropped from history.
            for (int x : new int[] {0, 1, 40}) h.run("build import HUT123 " + x + " 70 0");
            h.run("build undo");
            assertTrue(h.last().startsWith("Undid HUT123: 9 blocks restored"), h.last());
            assertEquals(A, h.block(40, 70, 0));
            h.run("build undo");
            // Undoing the x 1 paste returns 2 70 1 to the x 0 paste's plank and x 3 to air, while
            // the x 0 paste stays in place.
            assertEquals(List.of(P, P, A), List.of(h.block(2, 70, 1), h.block(0, 70, 0), h.block(3, 70, 0)));
            h.run("build undo");
            assertEquals("You have nothing to undo.", h.last());
            assertEquals(P, h.block(0, 70, 0));
        }
    }

    /** Cancel stops a large paste part-way; what was placed can be undone. */
    @Test
    void cancelStopsPasteAndIsUndoable() throws Exception {
        try (Harness h = new Harness()) {
            h.run("build import cancel");
            assertEquals("You have no job running.", h.last());
            // A 1 ms budget spreads the 131072-cell paste over many ticks, so the cancel lands
            // part-way.
            config(h, "paste:\n  budget-ms: 1\n");
            int[] b = new int[128 * 8 * 128];
            Arrays.fill(b, 1);
            h.build("BIG123", new int[] {128, 8, 128}, List.of(A, S), b, 1);
            h.server.dispatch(h.steve, "build import BIG123 0 100 0");
            h.tickUntil(() -> !h.steve.activeBossBars().isEmpty());
            h.ticks(2);
            h.run("build import cancel", () -> h.last().startsWith("Cancelled"));
            // Every digit in the reply is read as the placed count, so the reply may hold no other
            // digits.
            int placed = Integer.parseInt(h.last().replaceAll("\\D", ""));
            assertTrue(placed > 0 && placed < b.length, h.last());
            // The stone now in the box must equal the count the reply reported.
            assertEquals(placed, stone(h));
            h.run("build undo");
            assertEquals(0, stone(h));
        }
    }

    /**
     * Counts stone in the 128×8×128 box that BIG123 fills from corner 0 100 0.
     */
    static int stone(Harness h) {
        int n = 0;
        for (int x = 0; x < 128; x++)
            for (int y = 100; y < 108; y++)
                for (int z = 0; z < 128; z++) if (h.block(x, y, z).equals(S)) n++;
        return n;
    }

    /** Mistakes reach the player as messages. */
    @Test
    void mistakesBecomeMessages() throws Exception {
        try (Harness h = new Harness()) {
            h.smallBuild("HUT123");
            h.build("ODD123", new int[] {1, 1, 1}, List.of("minecraft:unobtainium"), new int[] {0}, 1);
            h.run("build import ab");
            assertEquals("ab is not a valid share code.", h.last());
            h.run("build import NOPE99 0 70 0");
            assertEquals("There is no build with the code NOPE99.", h.last());
            // Three blocks high from 318 would reach 320, past the top at 319; from 317 the build
            // ends exactly at 319.
            h.run("build import HUT123 0 318 0");
            assertEquals("A build 3 blocks high cannot start at y 318; it must fit between y -64 and 319.", h.last());
            h.run("build import HUT123 0 317 0");
            assertEquals(P, h.block(0, 317, 0));
            // ODD123's only palette entry is unknown, so its one cell is placed as stone and a
            // warning is sent.
            h.run("build import ODD123 0 80 0");
            assertTrue(h.steve.messages().contains(
                    "1 unknown block states become stone, for example minecraft:unobtainium."));
            assertEquals(S, h.block(0, 80, 0));
            h.server.dispatch(h.steve, "build import HUT123 0 90 0");
            h.server.dispatch(h.steve, "build import HUT123 9 90 0");
            assertEquals("You already have a paste job running. Wait for it or use /build import cancel.", h.last());
            h.tickUntil(() -> h.plugin.jobs().running() == 0);
            // Without evlaria.import.large, max-blocks-default caps the build: 9 blocks pass a
            // limit of 9 but not a limit of 8.
            h.steve.setPermission("evlaria.import.large", false);
            config(h, "paste:\n  max-blocks-default: 9\n");
            h.run("build import HUT123 0 95 0");
            assertEquals(P, h.block(0, 95, 0));
            config(h, "paste:\n  max-blocks-default: 8\n");
            h.run("build import HUT123 0 99 0");
            assertEquals("Build HUT123 has 9 blocks; you may paste at most 8.", h.last());
        }
    }

    /** About 100 ticks after a paste ends, the tick report of its load, paste and after phases is logged. */
    @Test
    void tickReportAfterPaste() throws Exception {
        List<String> log = new ArrayList<>();
        // The filter records each message and returns true, so records still get logged; the
        // logger is shared, hence the reset in finally.
        Logger.getLogger("EvlaRiaBridge").setFilter(r -> log.add(r.getMessage()));
        try (Harness h = new Harness()) {
            h.smallBuild("HUT123");
            h.run("build import HUT123 0 70 0");
            h.ticks(95);
            assertFalse(log.stream().anyMatch(s -> s.startsWith("Server ticks")));
            // The report is absent at 95 ticks and present by 105, covering the 100 ticks after
            // the paste ends.
            h.ticks(10);
            assertTrue(log.stream().anyMatch(s -> s.startsWith("Server ticks during paste HUT123: load ")
                    && s.contains("; paste ") && s.contains("; after 100 ticks")), log::toString);
        } finally {
            Logger.getLogger("EvlaRiaBridge").setFilter(null);
        }
    }
}
