// Stand-in for the Paper API: static access to the running stand-in server.
package org.bukkit;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.map.MapView;

/**
 * Passes each call to the Server whose constructor last called setServer, and parses block data
 * locally instead of through the server.
 */
public final class Bukkit {
    private static final Pattern STATE =
            Pattern.compile("(?:minecraft:)?([a-z0-9_]+)(?:\\[([a-z0-9_]+=[a-z0-9_]+(?:,[a-z0-9_]+=[a-z0-9_]+)*)?])?");
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    static void setServer(Server s) {
        server = s;
    }

    public static World getWorld(UUID uid) {
        return server.getWorld(uid);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Entity getEntity(UUID uuid) {
        return server.getEntity(uuid);
    }

    public static MapView getMap(int id) {
        return server.getMap(id);
    }

    public static MapView createMap(World world) {
        return server.createMap(world);
    }

    public static double[] getTPS() {
        return server.getTPS();
    }

    public static double getAverageTickTime() {
        return server.getAverageTickTime();
    }

    /** Parses {@code minecraft:name[key=value,…]}; an unknown block or bad syntax throws. */
    public static BlockData createBlockData(String data) {
        Matcher m = STATE.matcher(data);
        if (!m.matches()) throw new IllegalArgumentException("Could not parse data: " + data);
        Material material = Material.valueOf(m.group(1).toUpperCase(Locale.ROOT));
        if (!material.isBlock()) throw new IllegalArgumentException(data + " is not a block");
        // Any key=value pair is kept without checking it against the block, unlike Paper, which
        // rejects a property the block does not define.
        return new BlockData(material, m.group(2) == null ? List.of() : List.of(m.group(2).split(",")));
    }
}
