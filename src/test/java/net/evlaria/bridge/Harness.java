package net.evlaria.bridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;

/** The stand-in server in a temporary folder, with the plug-in loaded from plugin.yml as the server does. */
public final class Harness implements AutoCloseable {
    public final Path dir;
    public final Server server;
    public final Player steve;
    public final World world;
    public EvlaRiaBridge plugin;

    public Harness() throws IOException {
        this(null);
    }

    /** Starts with this config.yml (null: none) and with permissions that another plug-in defined first. */
    public Harness(String config, Permission... defined) throws IOException {
        // Each harness gets a fresh folder, so tests share no files.
        dir = Files.createTempDirectory("bridge");
        Files.createDirectories(dir.resolve("builds"));
        Files.createDirectories(dir.resolve("plugins/EvlaRiaBridge"));
        if (config != null) Files.writeString(dir.resolve("plugins/EvlaRiaBridge/config.yml"), config);
        // The system property is set before the plug-in loads so that builds are read from this
        // folder. It is JVM-wide, and the last harness created wins.
        System.setProperty("evlaria.builds", dir.resolve("builds").toString());
        server = new Server(dir.resolve("plugins").toFile());
        // Added before loading, so the plug-in finds these permissions already defined.
        for (Permission p : defined) server.getPluginManager().addPermission(p);
        plugin = (EvlaRiaBridge) server.loadPlugin();
        steve = server.getPlayer();
        world = server.getWorlds().getFirst();
    }

    /** Writes builds/CODE.json; blocks are palette indices, tiles (may be null) each 16384 bytes. */
    public void build(String code, int[] size, List<String> palette, int[] blocks, int mapsX, byte[]... tiles)
            throws IOException {
        // mapsY is tiles.length / mapsX in integer division: 2 tiles with mapsX 2 gives 2×1. mapsX
        // is ignored when no tiles are given.
        String art = tiles.length == 0 ? "" : ",\"mapArt\":{\"mapsX\":" + mapsX + ",\"mapsY\":" + tiles.length / mapsX
                + ",\"tiles\":[" + Arrays.stream(tiles).map(t -> '"' + Base64.getEncoder().encodeToString(t) + '"')
                .collect(Collectors.joining(",")) + "]}";
        // The JSON is written by hand with unescaped values, so codes, names and palette entries
        // must not contain quotes or backslashes.
        Files.writeString(dir.resolve("builds/" + code + ".json"), "{\"code\":\"" + code + "\",\"name\":\"Build "
                + code + "\",\"size\":" + Arrays.toString(size) + ",\"palette\":["
                + palette.stream().map(p -> '"' + p + '"').collect(Collectors.joining(",")) + "],\"blocks\":"
                + Arrays.toString(blocks) + art + "}");
    }

    /** A 3x3x3 build: a ring of planks at the bottom with stone in the middle, air above. */
    public void smallBuild(String code) throws IOException {
        int[] blocks = new int[27];
        // Cells 0 to 8 form the y 0 layer, and cell 4 is its centre (x 1, z 1). Palette 1 is
        // planks and 2 is stone. Cells 9 to 26 stay 0, which is air.
        for (int i = 0; i < 9; i++) blocks[i] = i == 4 ? 2 : 1;
        build(code, new int[] {3, 3, 3}, List.of("minecraft:air", "minecraft:oak_planks", "minecraft:stone"), blocks, 1);
    }

    /** Steve types the line, then the server ticks until the plug-in runs no job and {@code done} holds. */
    public void run(String line, BooleanSupplier done) {
        server.dispatch(steve, line);
        // Both conditions must hold, so a message sent while a job is still running does not end
        // the wait.
        tickUntil(() -> plugin.jobs().running() == 0 && done.getAsBoolean());
    }

    public void run(String line) {
        int before = steve.messages().size();
        // "Fetching" is only a progress note, so wait for the answer that follows it.
        run(line, () -> steve.messages().size() > before && !last().startsWith("Fetching"));
    }

    public void tickUntil(BooleanSupplier done) {
        // Gives up after 10 seconds of wall-clock time, and the assert below then reports the
        // messages.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            server.tick();
            Thread.onSpinWait();
        }
        assertTrue(done.getAsBoolean(), () -> "timed out; messages: " + steve.messages());
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    public String last() {
        return steve.messages().getLast();
    }

    public String block(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getBlockData().getAsString();
    }

    @Override
    public void close() {
        // Some tests disable the plug-in themselves, and it is not disabled twice.
        if (plugin.isEnabled()) server.disablePlugin(plugin);
    }
}
