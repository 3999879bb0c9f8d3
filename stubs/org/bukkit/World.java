// Stand-in for the Paper API: a flat world (stone below y 64, air above, heights -64 to 320) with
// chunks that can be unloaded and loaded again, and the entities in them.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps changed blocks, chunk ticket holders, live entities and the entities of unloaded chunks in
 * memory; unloading moves entities out of the live list and loading puts them back, firing events
 * each way.
 */
public final class World {
    private static final BlockData STONE = Material.STONE.createBlockData();
    private static final BlockData AIR = Material.AIR.createBlockData();

    private final Server server;
    private final String name;
    /**
     * A new random id each time a World is constructed, whereas Paper keeps a world's id across
     * restarts.
     */
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /** Entities of unloaded chunks, by chunk key. */
    private final Map<Long, List<Entity>> unloaded = new HashMap<>();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData blockData(int x, int y, int z) {
        BlockData set = blocks.get(key(x, y, z));
        if (set != null) return set;
        return y < 64 && y >= getMinHeight() ? STONE : AIR;
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y >= getMinHeight() && y < getMaxHeight()) blocks.put(key(x, y, z), data);
    }

    private static long key(int x, int y, int z) {
        return (x & 0x3FFFFFFL) << 38 | (z & 0x3FFFFFFL) << 12 | (y & 0xFFF);
    }

    private static long key(int cx, int cz) {
        return (long) cx << 32 | (cz & 0xffffffffL);
    }

    /**
     * Returns the chunk's ticket holder without loading it, unlike Paper, where getChunkAt loads
     * the chunk; only loadChunk brings an unloaded chunk back.
     */
    public Chunk getChunkAt(int cx, int cz) {
        return chunks.computeIfAbsent(key(cx, cz), k -> new Chunk());
    }

    /** Loads the chunk on a later tick, on the main thread. */
    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz, boolean generate) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        // The generate flag is ignored and the future never completes with null, unlike Paper,
        // which gives null when generate is false and the chunk was never made.
        server.getScheduler().runTask(null, () -> {
            loadChunk(cx, cz);
            future.complete(getChunkAt(cx, cz));
        });
        return future;
    }

    public boolean isChunkLoaded(int cx, int cz) {
        // Every chunk counts as loaded until unloadChunk runs on it, unlike Paper, where a chunk
        // nobody has loaded is not loaded.
        return !unloaded.containsKey(key(cx, cz));
    }

    /** Fires EntitiesLoadEvent with the entities stored when the chunk was unloaded. */
    public void loadChunk(int cx, int cz) {
        List<Entity> back = unloaded.remove(key(cx, cz));
        if (back == null) return;
        entities.addAll(back);
        server.getPluginManager().callEvent(new EntitiesLoadEvent(back));
    }

    /** Stores the chunk's entities away after EntitiesUnloadEvent; refused while a plug-in holds a ticket. */
    public boolean unloadChunk(int cx, int cz) {
        if (!isChunkLoaded(cx, cz) || !getChunkAt(cx, cz).getPluginChunkTickets().isEmpty()) return false;
        List<Entity> leaving = new ArrayList<>();
        for (Entity e : entities) {
            if (e.getLocation().getBlockX() >> 4 == cx && e.getLocation().getBlockZ() >> 4 == cz) leaving.add(e);
        }
        server.getPluginManager().callEvent(new EntitiesUnloadEvent(leaving));
        entities.removeAll(leaving);
        unloaded.put(key(cx, cz), leaving);
        return true;
    }

    /** Runs {@code init} before the entity is in the world; hanging entities sit at their block's centre. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> init) {
        Location l = Hanging.class.isAssignableFrom(type)
                ? new Location(this, at.getBlockX() + 0.5, at.getBlockY() + 0.5, at.getBlockZ() + 0.5) : at;
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(l);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        init.accept(entity);
        entities.add(entity);
        return entity;
    }

    public Item dropItemNaturally(Location at, ItemStack item) {
        return spawn(at, Item.class, i -> i.setItemStack(item));
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e)) out.add(type.cast(e));
        }
        return out;
    }

    /** Entities of the type inside the box reaching {@code radius} from the centre on every axis. */
    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location centre,
                                                                    double radius) {
        List<T> out = new ArrayList<>();
        for (T e : getEntitiesByClass(type)) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - centre.getX()) <= radius && Math.abs(l.getY() - centre.getY()) <= radius
                    && Math.abs(l.getZ() - centre.getZ()) <= radius) out.add(e);
        }
        return out;
    }
}
