/*
 * Runs the "build maps" command end to end in a Harness: the maps handed out, hanging them in item
 * frames, the room checks and refusals, and how saved tiles repaint maps after the plug-in loads
 * again. art() writes MAP123, a one-cell air build with 2 by 1 map art made from tile(1) and
 * tile(2), so every map's expected pixels can be rebuilt.
 */
package net.evlaria.bridge.maps;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;
import net.evlaria.bridge.EvlaRiaBridge;
import net.evlaria.bridge.Harness;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.Test;

class MapJobsTest {
    /**
     * The reply expected whenever the two frames of MAP123 cannot all be placed.
     */
    static final String BLOCKED = "There is no room for 2×1 item frames on that wall.";

    /**
     * Byte i is i*7 + s cut to a byte, so tile(1) and tile(2) differ by 1 in every byte, and a map
     * showing the wrong tile always fails.
     */
    static byte[] tile(int s) {
        byte[] t = new byte[16384];
        for (int i = 0; i < t.length; i++) t[i] = (byte) (i * 7 + s);
        return t;
    }

    static Harness art() throws Exception {
        Harness h = new Harness();
        // mapsX 2 with two tiles makes the Harness write mapsY 1.
        h.build("MAP123", new int[] {1, 1, 1}, List.of("minecraft:air"), new int[] {0}, 2, tile(1), tile(2));
        return h;
    }

    static String text(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /**
     * n is the 1-based column: the map must be named "(n,1)", be locked, and render for Steve
     * exactly as tile(n).
     */
    static void assertMap(Harness h, ItemStack i, int n) {
        assertEquals("Build MAP123 (" + n + ",1)", text(i.getItemMeta().displayName()));
        MapView m = ((MapMeta) i.getItemMeta()).getMapView();
        assertTrue(m.isLocked());
        assertArrayEquals(tile(n), m.render(h.steve));
    }

    static void set(Harness h, int x, int z, Material m) {
        // Sets a block at y 65 without physics.
        h.world.getBlockAt(x, 65, z).setBlockData(m.createBlockData(), false);
    }

    static String frames(Harness h) {
        h.run("build maps MAP123 frames");
        return h.last();
    }

    static Path saved(Harness h) {
        Path d = h.dir.resolve("plugins/EvlaRiaBridge/maps");
        // Ticks until index.yml exists, since it need not be there when the command's reply
        // arrives.
        h.tickUntil(() -> Files.exists(d.resolve("index.yml")));
        return d;
    }

    /** build maps: named, locked, painted maps; the one that does not fit drops at the feet; tiles and index saved. */
    @Test void mapsGoToTheInventory() throws Exception {
        try (Harness h = art()) {
            // The assertions below expect these to leave slot 35 as the only free slot, so map 1
            // goes there and map 2 drops as an item.
            for (int i = 0; i < 35; i++) h.steve.getInventory().addItem(new ItemStack(Material.STONE));
            // A lower-case code still finds MAP123.
            h.run("build maps map123");
            assertEquals("Gave you 2 maps of Build MAP123 (2×1).", h.last());
            assertMap(h, h.steve.getInventory().getContents()[35], 1);
            assertMap(h, h.world.getEntitiesByClass(Item.class).iterator().next().getItemStack(), 2);
            Path d = saved(h);
            // Tile files are named by map id: the first two maps are 0 and 1.
            assertTrue(Files.exists(d.resolve("0.bin")) && Files.exists(d.resolve("1.bin")));
        }
    }

    /** build maps frames: frames left to right as seen, in front of the wall looked at, each with its map. */
    @Test void framesHangOnTheWall() throws Exception {
        try (Harness h = art()) {
            set(h, 0, 3, Material.STONE);
            set(h, -1, 3, Material.STONE);
            // Stone at z 3, x 0 and -1, is the wall; the frames hang one block in front at z 2.
            assertEquals("Hung 2 maps of Build MAP123 on the wall.", frames(h));
            var fs = new ArrayList<>(h.world.getEntitiesByClass(ItemFrame.class));
            // Sorted by falling x, so frame 0 is at x 0 with column 1 and frame 1 at x -1 with
            // column 2: facing +z, the viewer's right is -x.
            fs.sort(Comparator.comparingDouble(f -> -f.getLocation().getX()));
            assertEquals(2, fs.size());
            for (int i = 0; i < 2; i++) {
                Location l = fs.get(i).getLocation();
                assertEquals(List.of(-i, 65, 2), List.of(l.getBlockX(), l.getBlockY(), l.getBlockZ()));
                assertEquals(BlockFace.NORTH, fs.get(i).getFacing());
                assertMap(h, fs.get(i).getItem(), i + 1);
            }
        }
    }

    /** Floor or sky: no-wall; no wall behind a slot, a block or a frame in the way: blocked, no map made. */
    @Test void framesNeedRoom() throws Exception {
        try (Harness h = art()) {
            // Pitch 90 looks straight down and -90 straight up; neither finds a wall.
            for (float pitch : new float[] {90, -90}) {
                h.steve.teleport(new Location(h.world, 0.5, 64, 0.5, 0, pitch));
                assertEquals("Look at a wall to hang the maps on.", frames(h));
            }
            h.steve.teleport(new Location(h.world, 0.5, 64, 0.5));
            set(h, 0, 3, Material.STONE);
            // Only x 0 has a wall, so the slot at x -1 has nothing behind it.
            assertEquals(BLOCKED, frames(h));
            set(h, -1, 3, Material.STONE);
            set(h, -1, 2, Material.GLASS);
            // The glass fills the slot in front of the wall at x -1.
            assertEquals(BLOCKED, frames(h));
            set(h, -1, 2, Material.AIR);
            h.world.spawn(new Location(h.world, -1, 65, 2), ItemFrame.class, f -> {});
            // A frame already hangs in that slot.
            assertEquals(BLOCKED, frames(h));
            assertEquals(1, h.world.getEntitiesByClass(ItemFrame.class).size());
            // After three refusals the only frame is the one spawned here, and no map with id 0
            // exists.
            assertNull(h.server.getMap(0));
        }
    }

    /** No map art, more maps than maps.max-maps, and a sender that is not a player. */
    @Test void refusals() throws Exception {
        try (Harness h = art()) {
            h.smallBuild("HUT123");
            h.run("build maps HUT123");
            // HUT123 is the 3 by 3 by 3 build written without map art.
            assertEquals("Build HUT123 has no map art.", h.last());
            Files.writeString(h.dir.resolve("plugins/EvlaRiaBridge/config.yml"), "maps:\n  max-maps: 1\n");
            h.plugin.reloadBridgeConfig();
            h.run("build maps MAP123");
            // MAP123 needs 2 maps but the limit is now 1; the decoder's message follows "cannot be
            // used:".
            assertEquals("Build MAP123 cannot be used: map art has 2 maps, the limit is 1", h.last());
            List<String> got = new ArrayList<>();
            // A sender that is not a Player, granted every permission, collecting each message as
            // plain text.
            h.server.dispatch(new CommandSender() {
                public String getName() {
                    return "console";
                }

                public boolean hasPermission(String p) {
                    return true;
                }

                public void sendMessage(Component c) {
                    got.add(text(c));
                }
            }, "build maps MAP123");
            assertEquals(List.of("Only players can do this."), got);
        }
    }

    /** reload: stored tiles paint their maps again, a corrupt file is named, a map made later gets its renderer. */
    @Test void mapsStayPaintedAfterReload() throws Exception {
        List<String> log = new ArrayList<>();
        Logger logger = Logger.getLogger("EvlaRiaBridge");
        try (Harness h = art()) {
            h.run("build maps MAP123");
            Path d = saved(h);
            // A tile for id 2, which no map has yet.
            new MapArtStore(d.toFile()).saveTile(2, tile(3));
            Files.writeString(d.resolve("9.bin"), "junk");
            // Renderers are removed and maps 0 and 1 unlocked, so only the reload can lock and
            // paint them again.
            for (int id = 0; id < 2; id++) {
                MapView m = h.server.getMap(id);
                m.getRenderers().forEach(m::removeRenderer);
                m.setLocked(false);
            }
            // add returns true, so the filter records each message and still lets it through.
            logger.setFilter(r -> log.add(r.getMessage()));
            h.server.disablePlugin(h.plugin);
            h.plugin = (EvlaRiaBridge) h.server.loadPlugin();
            // Three tiles load (0, 1 and 2, with 9.bin unreadable) but only maps 0 and 1 exist to
            // take renderers.
            assertTrue(log.contains("Map art: 3 stored maps, 2 renderers attached"), log::toString);
            assertTrue(log.stream().anyMatch(l -> l.contains("unreadable: 9.bin")), log::toString);
            for (int id = 0; id < 2; id++) {
                assertTrue(h.server.getMap(id).isLocked());
                assertArrayEquals(tile(id + 1), h.server.getMap(id).render(h.steve));
            }
            // The next map created is expected to be id 2 and shows tile(3).
            assertArrayEquals(tile(3), h.server.createMap(h.world).render(h.steve));
        } finally {
            // The logger is shared by name across tests, so its filter is cleared.
            logger.setFilter(null);
        }
    }
}
