/*
 * End-to-end tests of the build statue commands on a Harness: making statues as BlockDisplay
 * entities, listing, absolute rotation, removal, surviving a plugin reload and chunk unload and
 * load, tab completion and refusals. Displays are found through their persistent data under the
 * plugin's namespace, where key statue holds the id, statue_pos the cell and statue_rot the turn.
 * What was saved is read back from statues.yml with a fresh StatueRegistry.
 */
package net.evlaria.bridge.statue;

import static org.bukkit.persistence.PersistentDataType.FLOAT;
import static org.bukkit.persistence.PersistentDataType.INTEGER_ARRAY;
import static org.bukkit.persistence.PersistentDataType.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;
import net.evlaria.bridge.EvlaRiaBridge;
import net.evlaria.bridge.Harness;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class StatueJobsTest {
    /**
     * Returns an open Harness holding CUBE12, a solid 3×3×3 of stone; the caller must close it.
     */
    static Harness cube() throws Exception {
        Harness h = new Harness();
        int[] b = new int[27];
        Arrays.fill(b, 1);
        h.build("CUBE12", new int[] {3, 3, 3}, List.of("minecraft:air", "minecraft:stone"), b, 1);
        return h;
    }

    /**
     * Scans every block display in the world and keeps those whose id tag equals id.
     */
    static List<BlockDisplay> displays(Harness h, String id) {
        return h.world.getEntitiesByClass(BlockDisplay.class).stream().filter(d -> id.equals(pdc(h, d, "", STRING))).toList();
    }

    /**
     * An empty k reads the id key statue; _pos and _rot extend it.
     */
    static <T> T pdc(Harness h, BlockDisplay d, String k, PersistentDataType<?, T> t) {
        return d.getPersistentDataContainer().get(new NamespacedKey(h.plugin, "statue" + k), t);
    }

    /** The display count statues.yml holds for the statue, -1 while it holds none. */
    static int savedDisplays(Harness h, String id) {
        // A fresh registry reads the file on disk rather than the plugin's copy in memory.
        StatueRegistry r = new StatueRegistry(h.dir.resolve("plugins/EvlaRiaBridge/statues.yml").toFile());
        try {
            r.load();
        } catch (Exception e) {
            // A failed read counts as nothing saved yet.
            return -1;
        }
        return r.get(id).map(StatueRegistry.Statue::displays).orElse(-1);
    }

    static void reads(Harness h, String line, String msg) {
        h.run(line);
        assertEquals(msg, h.last());
    }

    /** One display per visible block at the player's block, 1/scale in size, tagged, and saved with its count. */
    @Test void create() throws Exception {
        try (Harness h = cube()) {
            // The default scale is 1/4 at the player's block; 26 is the 27 cells less the hidden
            // centre.
            reads(h, "build statue CUBE12", "Statue s1 of Build CUBE12 is done: 26 blocks at scale 1/4.");
            // 5.7, 70, -3.2 lies in block 5, 70, -4, whose x and z centre of 5.5 and -3.5 becomes
            // each display's location.
            h.steve.teleport(new Location(h.world, 5.7, 70, -3.2));
            reads(h, "build statue CUBE12 2", "Statue s2 of Build CUBE12 is done: 26 blocks at scale 1/2.");
            Set<List<Integer>> cells = new HashSet<>();
            for (BlockDisplay d : displays(h, "s2")) {
                int[] p = pdc(h, d, "_pos", INTEGER_ARRAY);
                cells.add(List.of(p[0], p[1], p[2]));
                assertEquals(0f, pdc(h, d, "_rot", FLOAT));
                // Each offset is the cell minus the x and z centre 1.5, times the scale 1/2, with
                // y measured from the base, so cell 0,0,0 sits at (-0.75, 0, -0.75).
                assertEquals(new Vector3f((p[0] - 1.5f) / 2, p[1] / 2f, (p[2] - 1.5f) / 2), d.getTransformation().getTranslation());
                assertEquals(new Vector3f(0.5f), d.getTransformation().getScale());
                Location l = d.getLocation();
                assertEquals(List.of(5.5, 70.0, -3.5, "minecraft:stone"), List.of(l.getX(), l.getY(), l.getZ(), d.getBlock().getAsString()));
            }
            assertEquals(26, cells.size());
            assertTrue(!cells.contains(List.of(1, 1, 1)) && displays(h, "s1").size() == 26);
            // The save may finish after the reply, so the test ticks until the file shows 26.
            h.tickUntil(() -> savedDisplays(h, "s2") == 26);
        }
    }

    /** Every statue with its fields, or the empty message. */
    @Test void list() throws Exception {
        try (Harness h = cube()) {
            reads(h, "build statue list", "There are no statues.");
            h.run("build statue CUBE12");
            h.run("build statue CUBE12 2");
            h.run("build statue rotate s2 90");
            h.run("build statue list");
            List<String> m = h.steve.messages();
            // Both statues were made where the player stands at the start, 0 64 0.
            assertEquals(List.of("Statues:", "- s1: Build CUBE12 (CUBE12) in world at 0 64 0, scale 1/4, turned 0°, 26 blocks",
                    "- s2: Build CUBE12 (CUBE12) in world at 0 64 0, scale 1/2, turned 90°, 26 blocks"), m.subList(m.size() - 3, m.size()));
        }
    }

    /** Rotation is absolute, clockwise about the centre, and stored normalised. */
    @Test void rotate() throws Exception {
        try (Harness h = cube()) {
            h.run("build statue CUBE12 2");
            Map<BlockDisplay, Vector3f> was = new HashMap<>();
            // Keeps a copy of each translation from before the turn.
            displays(h, "s1").forEach(d -> was.put(d, new Vector3f(d.getTransformation().getTranslation())));
            reads(h, "build statue rotate s1 90", "Statue s1 turned to 90°.");
            // 90 degrees maps (x, y, z) to (-z, y, x), as in StatueGeometryTest.
            was.forEach((d, t) -> assertTrue(new Vector3f(-t.z, t.y, t.x).equals(d.getTransformation().getTranslation(), 1e-5f)));
            // Rotation is absolute: -90 is measured from the original, not added to 90, and is
            // stored as 270.
            reads(h, "build statue rotate s1 -90", "Statue s1 turned to 270°.");
            was.forEach((d, t) -> assertTrue(new Vector3f(t.z, t.y, -t.x).equals(d.getTransformation().getTranslation(), 1e-5f)));
            assertEquals(270f, h.plugin.statues().registry().get("s1").orElseThrow().rotation());
        }
    }

    /** Remove deletes the displays and the entry; an unknown id is refused. */
    @Test void remove() throws Exception {
        try (Harness h = cube()) {
            h.run("build statue CUBE12");
            reads(h, "build statue remove s1", "Removed statue s1 (26 blocks).");
            // No entity is left in the world once the statue's displays are gone.
            assertEquals(List.of(), h.world.getEntities());
            reads(h, "build statue list", "There are no statues.");
            reads(h, "build statue remove s1", "There is no statue s1.");
        }
    }

    /** A reload adopts the displays; chunk loads delete removed statues' and turn stale ones. */
    @Test void survivesReloadAndChunkLoads() throws Exception {
        try (Harness h = cube()) {
            List<String> log = new ArrayList<>();
            // Collects log messages so the load summary of the reloaded plugin can be checked.
            Handler hd = new Handler() {
                public void publish(LogRecord r) { log.add(r.getMessage()); }
                public void flush() {}
                public void close() {}
            };
            Logger.getLogger("EvlaRiaBridge").addHandler(hd);
            h.run("build statue CUBE12");
            h.run("build statue CUBE12");
            h.server.disablePlugin(h.plugin);
            // Disabling and loading again acts as a reload; the new instance must adopt the
            // displays already in the world.
            h.plugin = (EvlaRiaBridge) h.server.loadPlugin();
            Logger.getLogger("EvlaRiaBridge").removeHandler(hd);
            // 52 = 2 statues × 26 displays.
            assertTrue(log.contains("Statues: 2 registered, 52 displays loaded"), log::toString);
            h.run("build statue rotate s1 90");
            assertTrue(displays(h, "s1").stream().allMatch(d -> pdc(h, d, "_rot", FLOAT) == 90f));
            // Chunk 0,0 holds both statues at 0 64 0; once it is unloaded, none of s1's displays
            // count as loaded.
            assertTrue(h.world.unloadChunk(0, 0));
            assertEquals(0, h.plugin.statues().loadedDisplays("s1"));
            // Both changes happen while the displays are unloaded, so they can only take effect on
            // the next chunk load.
            h.run("build statue rotate s1 180");
            h.run("build statue remove s2");
            h.world.loadChunk(0, 0);
            // On load, the displays of the removed s2 are deleted and those of s1 are turned to
            // 180.
            assertEquals(List.of(), displays(h, "s2"));
            assertTrue(displays(h, "s1").stream().allMatch(d -> pdc(h, d, "_rot", FLOAT) == 180f));
            reads(h, "build statue remove s1", "Removed statue s1 (26 blocks).");
            assertEquals(List.of(), h.world.getEntities());
        }
    }

    /** Tab offers the ids; a build of only air, one over statue.max-displays and any while statues.yml is unreadable are refused. */
    @Test void tabAndRefusals() throws Exception {
        try (Harness h = cube()) {
            h.run("build statue CUBE12");
            h.run("build statue CUBE12");
            CommandSourceStack src = new CommandSourceStack(h.steve.getLocation(), h.steve, h.steve);
            assertEquals(List.of("s1", "s2"), h.server.getDispatcher().complete("build statue rotate ", src));
            // Matching ignores case, so S2 offers s2.
            assertEquals(List.of("s2"), h.server.getDispatcher().complete("build statue rotate S2", src));
            h.build("AIR123", new int[] {1, 1, 1}, List.of("minecraft:cave_air"), new int[] {0}, 1);
            // The build is cave_air only, so no cell is visible.
            reads(h, "build statue AIR123", "Build AIR123 has no visible blocks to make a statue of.");
            Files.writeString(h.dir.resolve("plugins/EvlaRiaBridge/config.yml"), "statue:\n  max-displays: 25\n");
            h.plugin.reloadBridgeConfig();
            // The 26 displays needed exceed a max-displays of 25.
            reads(h, "build statue CUBE12", "Build CUBE12 needs 26 blocks as a statue; the limit is 25.");
            h.server.disablePlugin(h.plugin);
            Files.writeString(h.dir.resolve("plugins/EvlaRiaBridge/statues.yml"), "statues: [");
            h.plugin = (EvlaRiaBridge) h.server.loadPlugin();
            // While statues.yml is unreadable, making a statue is refused.
            reads(h, "build statue CUBE12", "statues.yml could not be read; fix it and reload before making statues.");
            // The broken file is left exactly as it was.
            assertEquals("statues: [", Files.readString(h.dir.resolve("plugins/EvlaRiaBridge/statues.yml")));
        }
    }
}
