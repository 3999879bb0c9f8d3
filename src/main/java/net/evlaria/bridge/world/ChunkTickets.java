package net.evlaria.bridge.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Holds plugin chunk tickets for one region so its chunks stay loaded.
 * <p>
 * {@link #load} rides the server's async chunk loader, generating chunks where needed.
 */
public final class ChunkTickets {

    private final Plugin plugin;
    private final World world;
    // When false, load() loads and tickets nothing and completes immediately.
    private final boolean enabled;
    private final List<Chunk> held = new ArrayList<>();
    private boolean released;

    public ChunkTickets(final Plugin plugin, final World world) {
        this(plugin, world, true);
    }

    public ChunkTickets(final Plugin plugin, final World world, final boolean enabled) {
        this.plugin = plugin;
        this.world = world;
        this.enabled = enabled;
    }

    /**
     * Columns {@code {chunkX, chunkZ}} covering {@code [minX..maxX] x [minZ..maxZ]}.
     */
    public static List<long[]> columns(final int minX, final int minZ, final int maxX, final int maxZ) {
        final List<long[]> out = new ArrayList<>();
        // Arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1 and block
        // 16 to chunk 1; an inverted range yields an empty list.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                out.add(new long[]{cx, cz});
            }
        }

        return out;
    }

    /**
     * Load and ticket all {@code columns} asynchronously, completing when every load has settled. Loads that complete
     * after {@link #release} take no ticket.
     */
    public CompletableFuture<Void> load(final Collection<long[]> columns) {
        if (!this.enabled) {
            return CompletableFuture.completedFuture(null);
        }

        final List<CompletableFuture<Chunk>> futures = new ArrayList<>(columns.size());

        for (final long[] c : columns) {
            // Chunk coordinates are narrowed back to int; values built by columns() always fit.
            futures.add(this.world.getChunkAtAsync((int) c[0], (int) c[1], true).thenApply(chunk -> {
                // A load finishing after release() must not add a ticket, since nothing would
                // remove it later.
                if (this.released) {
                    return chunk;
                }
                // Only chunks whose ticket was newly added are tracked, so a chunk listed twice is
                // released once.
                if (chunk.addPluginChunkTicket(this.plugin)) {
                    this.held.add(chunk);
                }
                return chunk;
            }));
        }
        // Completes when all loads finish; if any load fails the result completes exceptionally,
        // though other chunks may still have been ticketed.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }

    public int size() {
        return this.held.size();
    }

    /**
     * Drop every held ticket; loads completing later take no ticket.
     */
    public void release() {
        // Set before removing tickets so loads completing afterwards skip ticketing.
        this.released = true;
        for (final Chunk c : this.held) {
            c.removePluginChunkTicket(this.plugin);
        }
        this.held.clear();
    }
}
