// Stand-in for the Paper API: the one player, "Steve" (op), whose messages and boss bars are printed.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.util.RayTraceResult;

/**
 * Keeps its own permissions, boss bars and a list of received messages, printing messages and
 * newly shown boss bars to standard output; permission checks fall back to the server's registered
 * permissions.
 */
public class Player extends Entity implements CommandSender {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>();
    private boolean op = true;

    public Player(Server server, String name, Location location) {
        super(location);
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return true;
    }

    /**
     * Fixed at English, whereas Paper reports the locale the player's client chose.
     */
    public Locale locale() {
        return Locale.ENGLISH;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Sets a permission for this player alone, as a permission attachment would. */
    public void setPermission(String name, boolean value) {
        permissions.put(name, value);
    }

    /** Set permissions first, then the registered default; an unregistered permission counts as OP. */
    @Override
    public boolean hasPermission(String name) {
        Boolean set = permissions.get(name);
        if (set != null) return set;
        Permission p = server.getPluginManager().getPermission(name);
        return p == null ? op : p.getDefault().getValue(op);
    }

    /**
     * Only moves the player: no event fires and nothing is returned, unlike Paper's teleport.
     */
    public void teleport(Location to) {
        this.location = to;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        synchronized (messages) {
            messages.add(text);
        }
        System.out.println("[" + name + "] " + text);
    }

    /** Every message received, as plain text. */
    public List<String> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) {
            System.out.println("[" + name + "] boss bar: " + PlainTextComponentSerializer.plainText().serialize(bar.name()));
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    public Set<BossBar> activeBossBars() {
        return Set.copyOf(bossBars);
    }

    /** Walks the look direction from the eyes; the first non-air block and the face the ray entered. */
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        double yaw = Math.toRadians(location.getYaw());
        double pitch = Math.toRadians(location.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        double ex = location.getX();
        double ey = location.getY() + 1.62;
        double ez = location.getZ();
        int bx = (int) Math.floor(ex);
        int by = (int) Math.floor(ey);
        int bz = (int) Math.floor(ez);
        for (double d = 0; d <= maxDistance; d += 0.01) {
            int x = (int) Math.floor(ex + dx * d);
            int y = (int) Math.floor(ey + dy * d);
            int z = (int) Math.floor(ez + dz * d);
            if (x == bx && y == by && z == bz) continue;
            Block block = getWorld().getBlockAt(x, y, z);
            // Any non-air block stops the ray, water and torches included, whereas Paper's
            // rayTraceBlocks ignores fluids and tests each block's real shape.
            if (!block.isEmpty()) {
                BlockFace face = x != bx ? (x > bx ? BlockFace.WEST : BlockFace.EAST)
                        : y != by ? (y > by ? BlockFace.DOWN : BlockFace.UP)
                        : (z > bz ? BlockFace.NORTH : BlockFace.SOUTH);
                return new RayTraceResult(block, face);
            }
            bx = x;
            by = y;
            bz = z;
        }
        return null;
    }
}
