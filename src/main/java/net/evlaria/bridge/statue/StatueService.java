package net.evlaria.bridge.statue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.evlaria.bridge.EvlaRiaBridge;
import net.evlaria.bridge.paste.ImportService;
import net.evlaria.bridge.paste.PaletteResolver;
import net.evlaria.bridge.payload.BlockGrid;
import net.evlaria.bridge.payload.BuildPayload;
import net.evlaria.bridge.payload.PayloadDecoder;
import net.evlaria.bridge.task.IndexedTask;
import net.evlaria.bridge.task.JobScheduler;
import net.evlaria.bridge.world.ChunkTickets;
import net.evlaria.core.http.ApiClient;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds shown as statues: one {@link BlockDisplay} per visible block, each holding its own
 * block state and transformation. No blocks are placed in the world.
 *
 * <p>Each display's PDC carries the statue id, its grid position and its rotation. Name,
 * scale, world, coordinates and the share code live in {@code statues.yml}, the registry.
 *
 * <p>Spawning runs as a {@link JobScheduler} driven {@link IndexedTask}, and the origin
 * chunk is held loaded through {@link ChunkTickets} while it runs.
 */
public final class StatueService implements Listener {

    public static final String KIND = "statue";
    static final int ROTATE_INTERPOLATION_TICKS = 10;

    private final EvlaRiaBridge plugin;
    private final NamespacedKey keyId;
    private final NamespacedKey keyPos;
    private final NamespacedKey keyRot;
    private final StatueRegistry registry;
    /** Set when statues.yml could not be read: creating would overwrite it with the empty registry. */
    private boolean unreadable;

    /** statue id -> its loaded display entities (rebuilt from the world on chunk loads). */
    private final Map<String, Set<UUID>> index = new HashMap<>();

    public StatueService(EvlaRiaBridge plugin) {
        this.plugin = plugin;
        this.keyId = new NamespacedKey(plugin, KIND);
        this.keyPos = new NamespacedKey(plugin, KIND + "_pos");
        this.keyRot = new NamespacedKey(plugin, KIND + "_rot");
        this.registry = new StatueRegistry(new File(plugin.getDataFolder(), "statues.yml"));
    }

    public void enable() {
        try {
            // On a read failure the registry stays as loaded and create() is refused, so the file is
            // not overwritten. Enable goes on so that events are still registered.
            registry.load();
        } catch (IOException e) {
            unreadable = true;
            plugin.getLogger().log(Level.SEVERE, "Could not read statues.yml; statues are not managed until it is fixed", e);
        }
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Adopt statue displays that are already in loaded chunks.
        int found = 0;
        // At enable only entities in chunks that are already loaded are visible. Everything else
        // arrives later through onEntitiesLoad.
        for (World w : Bukkit.getWorlds()) {
            for (BlockDisplay d : w.getEntitiesByClass(BlockDisplay.class)) {
                if (adopt(d)) found++;
            }
        }
        plugin.getLogger().info("Statues: " + registry.all().size()
                + " registered, " + found + " displays loaded");
    }

    public void disable() {
        // Displays stay persistent in the world; only the in-memory index goes away.
        index.clear();
    }

    public StatueRegistry registry() {
        return registry;
    }

    /** Number of currently loaded displays indexed for a statue. */
    public int loadedDisplays(String id) {
        Set<UUID> s = index.get(id);
        return s == null ? 0 : s.size();
    }

    /**
     * Fetches, rate-spawns and registers a statue at the block of {@code at}.
     */
    public void create(CommandSender sender, String rawCode, int scale, Location at) {
        if (unreadable) {
            plugin.send(sender, "bridge.statue.unreadable");
            return;
        }
        String code = EvlaRiaBridge.normalizeCode(rawCode);
        if (!ApiClient.isShareCode(code)) {
            plugin.send(sender, "bridge.error.invalid-code", Placeholder.unparsed("code", rawCode));
            return;
        }
        if (at.getWorld() == null) {
            plugin.send(sender, "bridge.error.no-world");
            return;
        }
        // The job slot is held during the fetch too.
        JobScheduler.Job job = plugin.jobs().reserve(sender, KIND);
        if (job == null) {
            plugin.send(sender, "bridge.error.busy",
                    Placeholder.unparsed("job", plugin.jobs().active(JobScheduler.ownerOf(sender)).kind()));
            return;
        }
        int max = plugin.bridgeConfig().maxDisplays();
        // Centre of the target block, no rotation.
        Location origin = new Location(at.getWorld(), at.getBlockX() + 0.5, at.getBlockY(), at.getBlockZ() + 0.5, 0f, 0f);

        plugin.send(sender, "bridge.import.fetching", Placeholder.unparsed("code", code));
        plugin.fetch(code, PayloadDecoder.Part.ALL, p -> new Prepared(p, StatueGeometry.visibleIndices(p.grid())))
                .whenComplete((prep, error) -> plugin.runMain(() -> {
                    if (job.isCancelled()) {
                        job.release();
                        plugin.send(sender, "bridge.statue.cancelled", Placeholder.unparsed("count", "0"));
                        return;
                    }
                    if (error != null) {
                        job.release();
                        plugin.reportFetchError(sender, code, error);
                        return;
                    }
                    TagResolver name = Placeholder.unparsed("name", prep.payload().name());
                    if (prep.visible().length == 0) {
                        job.release();
                        plugin.send(sender, "bridge.statue.empty", name);
                        return;
                    }
                    if (prep.visible().length > max) {
                        job.release();
                        plugin.send(sender, "bridge.statue.too-many", name,
                                Placeholder.unparsed("count", Integer.toString(prep.visible().length)),
                                Placeholder.unparsed("max", Integer.toString(max)));
                        return;
                    }
                    spawn(sender, job, prep, origin, scale);
                }));
    }

    /** Main-thread rate-limited spawn of one statue's displays. */
    private void spawn(CommandSender sender, JobScheduler.Job job, Prepared prep,
                       Location origin, int scale) {
        BuildPayload payload = prep.payload();
        BlockGrid grid = payload.grid();
        PaletteResolver.Result<BlockData> palette = ImportService.resolvePalette(grid.palette());
        if (!palette.unknown().isEmpty()) {
            plugin.send(sender, "bridge.import.unknown-blocks",
                    Placeholder.unparsed("count", Integer.toString(palette.unknown().size())),
                    Placeholder.unparsed("example", palette.unknown().getFirst()));
        }
        World world = origin.getWorld();
        String id = registry.newId();
        StatueRegistry.Statue statue = new StatueRegistry.Statue(id, payload.code(), payload.name(),
                world.getName(), origin.getBlockX(), origin.getBlockY(), origin.getBlockZ(),
                scale, 0f, grid.sizeX(), grid.sizeY(), grid.sizeZ(), 0);
        // The statue goes into the registry before any display exists. A display saved by a chunk
        // unload mid-spawn then has a registry entry, so adopt() keeps it instead of discarding
        // it.
        registry.put(statue); // registered before the first entity is spawned
        save();

        // A scale of n shrinks each block to 1/n, so scale 4 gives 0.25-block pieces. A scale of
        // zero would make this infinite; scale is used as given here.
        final float s = 1f / scale;
        // Render size: enough to cover the (rotatable) footprint and height.
        final float width = (float) (Math.hypot(grid.sizeX(), grid.sizeZ()) * s) + 1f;
        final float height = grid.sizeY() * s + 1f;
        final int[] visible = prep.visible();

        // The set is created before spawning so displays are indexed as they appear. A later
        // unload event can then drop them from the set.
        final Set<UUID> uuids = index.computeIfAbsent(id, k -> new HashSet<>());
        // Keep the origin chunk loaded while spawning.
        final ChunkTickets tickets = plugin.chunkTickets(world);
        // The origin chunk is held by a ticket because every display is spawned at the origin and
        // only shifted by its transformation. The ticket is released on every outcome: here on
        // failure or cancel, and in onComplete otherwise.
        tickets.load(List.of(new long[]{origin.getBlockX() >> 4, origin.getBlockZ() >> 4}))
                .whenComplete((v, err) -> plugin.runMain(() -> {
                    // If the fetch or the ticket load fails, or the job was cancelled, nothing has
                    // been spawned. The registry entry made above stays with a display count of 0.
                    if (err != null || job.isCancelled()) {
                        tickets.release();
                        job.release();
                        plugin.send(sender, "bridge.statue.cancelled", Placeholder.unparsed("count", "0"));
                        return;
                    }
                    // Each index maps to one visible grid cell, so the task spawns exactly
                    // visible.length displays unless it is cancelled.
                    IndexedTask task = new IndexedTask(visible.length, i -> {
                        int gi = visible[i];
                        int x = grid.x(gi), y = grid.y(gi), z = grid.z(gi);
                        BlockData data = palette.states().get(grid.paletteIndex(gi));
                        // The init callback runs before the entity joins the world. Block,
                        // transformation, size and PDC are therefore already in place when the
                        // display is first seen or saved.
                        BlockDisplay d = world.spawn(origin, BlockDisplay.class, e -> {
                            e.setBlock(data);
                            e.setTransformation(StatueGeometry.transformation(
                                    x, y, z, grid.sizeX(), grid.sizeZ(), s, 0f));
                            e.setDisplayWidth(width);
                            e.setDisplayHeight(height);
                            // Persistent is required: displays must survive chunk unloads and
                            // restarts so adopt() can find them again by their PDC id.
                            e.setPersistent(true);
                            PersistentDataContainer pdc = e.getPersistentDataContainer();
                            pdc.set(keyId, PersistentDataType.STRING, id);
                            pdc.set(keyPos, PersistentDataType.INTEGER_ARRAY, new int[]{x, y, z});
                            pdc.set(keyRot, PersistentDataType.FLOAT, 0f);
                        });
                        uuids.add(d.getUniqueId());
                    }, System::nanoTime) {
                        @Override
                        protected void onComplete(boolean cancelled) {
                            tickets.release();
                            // Record the number of displays actually spawned, also when cancelled.
                            registry.get(id).ifPresent(st -> registry.put(st.withDisplays(done())));
                            save();
                            plugin.getLogger().info("Statue " + id + " (" + payload.code() + "): "
                                    + done() + " displays in " + ticks() + " ticks, max slice "
                                    + String.format(Locale.ROOT, "%.2f", maxSliceNanos() / 1e6) + " ms");
                            if (cancelled) {
                                plugin.send(sender, "bridge.statue.cancelled",
                                        Placeholder.unparsed("count", Integer.toString(done())),
                                        Placeholder.unparsed("id", id));
                            } else {
                                plugin.send(sender, "bridge.statue.done",
                                        Placeholder.unparsed("id", id),
                                        Placeholder.unparsed("name", payload.name()),
                                        Placeholder.unparsed("count", Integer.toString(done())),
                                        Placeholder.unparsed("scale", Integer.toString(scale)));
                            }
                        }
                    };
                    job.start(task, p -> plugin.api().messages().get(sender, "bridge.statue.progress",
                            Placeholder.unparsed("name", payload.name()),
                            Placeholder.unparsed("percent", Integer.toString((int) (p * 100)))));
                }));
    }

    public void remove(CommandSender sender, String id) {
        StatueRegistry.Statue statue = registry.get(id).orElse(null);
        if (statue == null) {
            plugin.send(sender, "bridge.statue.unknown", Placeholder.unparsed("id", id));
            return;
        }
        JobScheduler.Job job = plugin.jobs().reserve(sender, KIND);
        if (job == null) {
            plugin.send(sender, "bridge.error.busy",
                    Placeholder.unparsed("job", plugin.jobs().active(JobScheduler.ownerOf(sender)).kind()));
            return;
        }
        // Registry first: displays not removed here are removed by adopt() when their
        // chunk loads again.
        registry.remove(id);
        save();
        // The set is copied before the index entry is dropped, so unload events during the task
        // cannot change the list being iterated.
        List<UUID> uuids = new ArrayList<>(index.getOrDefault(id, Set.of()));
        index.remove(id);

        IndexedTask task = new IndexedTask(uuids.size(), i -> {
            // The entity may have unloaded since the snapshot was taken. It is then null here and
            // is left for adopt() to remove.
            Entity e = Bukkit.getEntity(uuids.get(i));
            if (e != null) e.remove();
        }, System::nanoTime) {
            @Override
            protected void onComplete(boolean cancelled) {
                plugin.send(sender, "bridge.statue.removed",
                        Placeholder.unparsed("id", id),
                        Placeholder.unparsed("count", Integer.toString(done())));
            }
        };
        job.start(task, null);
    }

    /** Sets a statue's absolute rotation and re-applies it to its loaded displays. */
    public void rotate(CommandSender sender, String id, float degrees) {
        StatueRegistry.Statue statue = registry.get(id).orElse(null);
        if (statue == null) {
            plugin.send(sender, "bridge.statue.unknown", Placeholder.unparsed("id", id));
            return;
        }
        JobScheduler.Job job = plugin.jobs().reserve(sender, KIND);
        if (job == null) {
            plugin.send(sender, "bridge.error.busy",
                    Placeholder.unparsed("job", plugin.jobs().active(JobScheduler.ownerOf(sender)).kind()));
            return;
        }
        // The rotation is absolute, not added to the current one. It is stored normalized, so
        // adopt() can compare it exactly with the PDC value.
        float rot = StatueGeometry.normalizeDegrees(degrees);
        StatueRegistry.Statue updated = statue.withRotation(rot);
        registry.put(updated);
        save();

        // Snapshot the loaded pieces: unloaded ones adopt the new rotation when their chunk
        // loads (adopt() compares the PDC rotation with the registry).
        List<UUID> uuids = new ArrayList<>(index.getOrDefault(id, Set.of()));
        IndexedTask task = new IndexedTask(uuids.size(), i -> {
            Entity e = Bukkit.getEntity(uuids.get(i));
            // The stored position, the registry's size and scale, and the new angle fully rebuild
            // the transformation. Repeated rotations therefore never build up error.
            if (e instanceof BlockDisplay d) applyRotation(d, updated, true);
        }, System::nanoTime) {
            @Override
            protected void onComplete(boolean cancelled) {
                plugin.send(sender, "bridge.statue.rotated",
                        Placeholder.unparsed("id", id),
                        Placeholder.unparsed("degrees", String.format(Locale.ROOT, "%.0f", rot)));
            }
        };
        job.start(task, null);
    }

    public void list(CommandSender sender) {
        if (registry.all().isEmpty()) {
            plugin.send(sender, "bridge.statue.list-empty");
            return;
        }
        plugin.send(sender, "bridge.statue.list-header");
        for (StatueRegistry.Statue s : registry.all()) {
            plugin.send(sender, "bridge.statue.list-entry",
                    Placeholder.unparsed("id", s.id()),
                    Placeholder.unparsed("name", s.name()),
                    Placeholder.unparsed("code", s.code()),
                    Placeholder.unparsed("world", s.world()),
                    Placeholder.unparsed("x", Integer.toString(s.x())),
                    Placeholder.unparsed("y", Integer.toString(s.y())),
                    Placeholder.unparsed("z", Integer.toString(s.z())),
                    Placeholder.unparsed("scale", Integer.toString(s.scale())),
                    Placeholder.unparsed("degrees", String.format(Locale.ROOT, "%.0f", s.rotation())),
                    Placeholder.unparsed("count", Integer.toString(s.displays())));
        }
    }

    /** Applies the registry's rotation to one loaded piece (interpolated when animating). */
    private void applyRotation(BlockDisplay d, StatueRegistry.Statue statue, boolean interpolate) {
        PersistentDataContainer pdc = d.getPersistentDataContainer();
        int[] pos = pdc.get(keyPos, PersistentDataType.INTEGER_ARRAY);
        // A display without a valid 3-element position cannot be placed and is left as it is. Its
        // PDC rotation is not updated, so adopt() will try again at every load.
        if (pos == null || pos.length != 3) return;
        if (interpolate) {
            // A delay of 0 starts the interpolation on the next client update, so the turn is
            // animated over ROTATE_INTERPOLATION_TICKS ticks. When adopting, no interpolation is
            // set, so the piece snaps straight to the rotation.
            d.setInterpolationDelay(0);
            d.setInterpolationDuration(ROTATE_INTERPOLATION_TICKS);
        }
        d.setTransformation(StatueGeometry.transformation(pos[0], pos[1], pos[2],
                statue.sizeX(), statue.sizeZ(), 1f / statue.scale(), statue.rotation()));
        pdc.set(keyRot, PersistentDataType.FLOAT, statue.rotation());
    }

    /** Adopts one freshly loaded {@link BlockDisplay} into the index, fixing up its rotation. */
    private boolean adopt(BlockDisplay d) {
        PersistentDataContainer pdc = d.getPersistentDataContainer();
        String id = pdc.get(keyId, PersistentDataType.STRING);
        if (id == null) return false;
        StatueRegistry.Statue statue = registry.get(id).orElse(null);
        // An unknown id is deleted only if the registry marks it as removed. This keeps displays
        // whose id is merely missing, for example after statues.yml failed to load.
        if (statue == null) {
            // Orphan of a deleted statue: remove on sight.
            if (registry.isRemoved(id)) d.remove();
            return false;
        }
        Float rot = pdc.get(keyRot, PersistentDataType.FLOAT);
        // The rotation is compared exactly, as the registry and the PDC both hold the same
        // normalized float. A missing rotation is treated as stale.
        if (rot == null || Float.compare(rot, statue.rotation()) != 0) {
            applyRotation(d, statue, false);
        }
        // Adoption can run twice for the same entity, at enable and on a load event. The set
        // ignores the duplicate UUID.
        index.computeIfAbsent(id, k -> new HashSet<>()).add(d.getUniqueId());
        return true;
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity e : event.getEntities()) {
            if (e instanceof BlockDisplay d) adopt(d);
        }
    }

    @EventHandler
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        // The index holds loaded pieces only. Pieces are persistent so they survive the
        // unload; they come back through adopt() when their chunk loads again.
        for (Entity e : event.getEntities()) {
            if (e instanceof BlockDisplay d) {
                String id = d.getPersistentDataContainer().get(keyId, PersistentDataType.STRING);
                if (id == null) continue;
                Set<UUID> s = index.get(id);
                if (s != null) s.remove(d.getUniqueId());
            }
        }
    }

    /** Data carried from the fetch callback to the main-thread spawn. */
    private record Prepared(BuildPayload payload, int[] visible) {
    }

    /** Snapshot on the main thread, write on the io executor. */
    private void save() {
        // The YAML is serialized on the main thread, so the write sees a consistent snapshot even
        // if the registry changes before the io executor runs. Write failures are only logged, and
        // the in-memory registry stays authoritative.
        String yaml = registry.serialize();
        plugin.io().execute(() -> {
            try {
                registry.write(yaml);
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Could not write statues.yml", e);
            }
        });
    }
}
