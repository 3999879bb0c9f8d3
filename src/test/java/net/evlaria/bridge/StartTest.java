/*
 * Starts the plug-in in a Harness and checks what startup, config reload and shutdown reach: the
 * default config file, permissions, command replies and tab completions, the paste time budget,
 * undo depth, chunk preloading, and the cancelling of a running paste on disable.
 */
package net.evlaria.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;

class StartTest {

    /**
     * Asks the Brigadier dispatcher for suggestions after "build " with Steve as the source, so
     * the result follows his permissions.
     */
    private static List<String> completions(Harness h) {
        return h.server.getDispatcher().complete("build ", new CommandSourceStack(null, h.steve, h.steve));
    }

    /**
     * Overwrites config.yml and reloads it in the running plug-in, with no restart.
     */
    private static void config(Harness h, String yaml) throws Exception {
        Files.writeString(h.dir.resolve("plugins/EvlaRiaBridge/config.yml"), yaml);
        h.plugin.reloadBridgeConfig();
    }

    /** A wall of planks, sx long and sy high. */
    private static void wall(Harness h, String code, int sx, int sy) throws Exception {
        // Every cell is palette index 1, planks; with depth 1, cell i sits at x = i % sx, y = i /
        // sx, z = 0.
        int[] blocks = new int[sx * sy];
        java.util.Arrays.fill(blocks, 1);
        h.build(code, new int[] {sx, sy, 1}, List.of("minecraft:air", "minecraft:oak_planks"), blocks, 1);
    }

    @Test
    void firstStartWritesDefaultsAndRegistersPermissionsMessagesAndCommands() throws Exception {
        try (Harness h = new Harness()) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(
                    h.dir.resolve("plugins/EvlaRiaBridge/config.yml").toFile());
            assertEquals(BridgeConfig.DEFAULTS, BridgeConfig.from(yml));
            // Counts leaf values only, skipping sections such as paste and paste.max-size.
            assertEquals(9, yml.getKeys(true).stream().filter(k -> !yml.isConfigurationSection(k)).count());
            for (String perm : List.of("evlaria.import", "evlaria.import.large", "evlaria.undo", "evlaria.statue",
                    "evlaria.maps")) {
                assertEquals(PermissionDefault.OP, h.server.getPluginManager().getPermission(perm).getDefault());
            }
            for (String line : List.of("build import ab", "build undo", "build statue list", "build maps ab")) {
                h.server.dispatch(h.steve, line);
            }
            // The undo and statue replies show both start empty; "ab" is refused as a share code
            // by import and by maps alike.
            assertEquals(List.of("ab is not a valid share code.", "You have nothing to undo.",
                    "There are no statues.", "ab is not a valid share code."), h.steve.messages());
            assertEquals(List.of("import", "undo", "statue", "maps"), completions(h));
        }
        // evlaria.undo is registered beforehand with default TRUE, as if another plug-in had
        // declared it first.
        try (Harness h = new Harness("paste:\n  budget-ms: 100\n", new Permission("evlaria.undo", PermissionDefault.TRUE))) {
            // budget-ms 100 is clamped to 45 ms, held in nanoseconds.
            assertEquals(45_000_000L, h.plugin.jobs().budgetNanos());
            h.steve.setOp(false);
            // Once deopped, Steve is offered only undo, so the earlier TRUE default for
            // evlaria.undo is kept.
            assertEquals(List.of("undo"), completions(h));
        }
    }

    @Test
    void reloadAndPreloadSwitchReachTheRunningParts() throws Exception {
        try (Harness h = new Harness()) {
            wall(h, "ROW001", 3, 1);
            config(h, "paste:\n  budget-ms: 20\nundo:\n  max-steps: 1\n");
            assertEquals(20_000_000L, h.plugin.jobs().budgetNanos());
            h.world.unloadChunk(0, 0);
            h.plugin.setPreloadChunks(false);
            // With preloading off the chunk is not left loaded, yet the blocks are written.
            h.run("build import ROW001 0 70 0");
            h.run("build import ROW001 0 71 0");
            assertFalse(h.world.isChunkLoaded(0, 0));
            assertEquals("minecraft:oak_planks", h.block(2, 70, 0));
            // With max-steps 1 only the import at y 71 can be undone; the second undo finds
            // nothing and the row at y 70 stays.
            h.run("build undo");
            h.run("build undo");
            assertEquals("You have nothing to undo.", h.last());
            assertEquals("minecraft:oak_planks", h.block(2, 70, 0));
            assertEquals("minecraft:air", h.block(2, 71, 0));
        }
    }

    @Test
    void stopCancelsTheRunningJobOnce() throws Exception {
        // A 1 ms budget spreads the 4000-block wall over many ticks, so the plug-in can be
        // disabled mid-paste.
        try (Harness h = new Harness("paste:\n  budget-ms: 1\n")) {
            wall(h, "ROW002", 400, 10);
            h.server.dispatch(h.steve, "build import ROW002 0 70 0");
            // The boss bar shows that the paste has started.
            h.tickUntil(() -> !h.steve.activeBossBars().isEmpty());
            h.ticks(2);
            h.server.disablePlugin(h.plugin);
            h.ticks(5);
            List<String> messages = h.steve.messages();
            assertTrue(messages.getLast().startsWith("Cancelled after placing"), messages::toString);
            // Exactly one "Cancelled" message, the last one, and the boss bar is gone.
            assertEquals(1, Collections.frequency(messages.stream().map(m -> m.startsWith("Cancelled")).toList(), true));
            assertTrue(h.steve.activeBossBars().isEmpty());
            // The wall's last cell in index order, x 399 and y 79, is still air.
            assertEquals("minecraft:air", h.block(399, 79, 0));
        }
    }
}
