/*
 * Takes a share code from a sender through to finished block writes, and replays undo steps the
 * same way. startImport checks the code and world, reserves the sender's job slot, fetches and
 * decodes the build, and hands the result to plugin.runMain. beginPaste then checks size,
 * permission and height, resolves the palette, loads chunk tickets and starts a PasteTask. That
 * task's onComplete releases the tickets, pushes an undo step and reports stats. undo pops the
 * newest UndoHistory step, loads only the chunks that step touched, and replays it with an
 * UndoTask. Each early return after a successful reserve calls job.release.
 */
package net.evlaria.bridge.paste;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.evlaria.bridge.EvlaRiaBridge;
import net.evlaria.bridge.payload.BlockGrid;
import net.evlaria.bridge.payload.BuildPayload;
import net.evlaria.bridge.payload.PayloadDecoder;
import net.evlaria.bridge.task.JobScheduler;
import net.evlaria.bridge.task.TickWatch;
import net.evlaria.bridge.world.ChunkTickets;
import net.evlaria.bridge.world.WorldBlockTarget;
import net.evlaria.core.http.ApiClient;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

/**
 * Orchestrates the async paste pipeline: fetch → decode → validate → reserve the sender's
 * job slot → load chunks via tickets → budgeted placement. Undo runs the same way in reverse.
 */
public final class ImportService {

    /** Job kinds reserved with the scheduler. */
    public static final String KIND_PASTE = "paste";
    /**
     * Passed to reserve for undo replays; busy() shows the active job's kind in its error message.
     */
    public static final String KIND_UNDO = "undo";

    /** Extra ticks to watch the server after a paste for the end-of-paste TPS window. */
    static final int AFTER_TICKS = 100;

    /**
     * Source of config, messages, scheduler, chunk tickets and the fetch/runMain plumbing used by
     * every stage.
     */
    private final EvlaRiaBridge plugin;
    /**
     * Keyed by JobScheduler.ownerOf(sender). Each step stores the world's UID rather than the
     * World object, and undo resolves it again with Bukkit.getWorld.
     */
    private final UndoHistory<UUID, BlockData> history;

    public ImportService(EvlaRiaBridge plugin) {
        this.plugin = plugin;
        // The step limit is read once here; configChanged is the only other place that updates it.
        this.history = new UndoHistory<>(plugin.bridgeConfig().undoSteps());
    }

    /** Re-read {@code undo.max-steps} after a reload. */
    public void configChanged() {
        history.setMaxSteps(plugin.bridgeConfig().undoSteps());
    }

    /**
     * Returns the live history that paste completions push into, not a copy.
     */
    public UndoHistory<UUID, BlockData> history() {
        return history;
    }

    /**
     * Starts a paste of {@code rawCode} with its minimum corner at {@code origin}.
     * Fetch/parse errors are reported to the sender; nothing is placed unless every check passes.
     */
    public void startImport(CommandSender sender, String rawCode, Location origin, boolean replaceAir) {
        // The code is normalised before validation, but the error echoes rawCode so the sender
        // sees exactly what they typed.
        String code = EvlaRiaBridge.normalizeCode(rawCode);
        if (!ApiClient.isShareCode(code)) {
            plugin.send(sender, "bridge.error.invalid-code",
                    Placeholder.unparsed("code", rawCode));
            return;
        }
        World world = origin.getWorld();
        if (world == null) {
            plugin.send(sender, "bridge.error.no-world");
            return;
        }
        // A null reservation is treated as the sender already running a job; nothing has been
        // fetched yet, so there is nothing to undo.
        JobScheduler.Job job = plugin.jobs().reserve(sender, KIND_PASTE);
        if (job == null) {
            busy(sender);
            return;
        }
        plugin.send(sender, "bridge.import.fetching", Placeholder.unparsed("code", code));

        // Plain block coordinates and the world UID are captured because the callback runs later;
        // the world is looked up again by UID once the fetch finishes.
        int ox = origin.getBlockX();
        int oy = origin.getBlockY();
        int oz = origin.getBlockZ();
        UUID worldId = world.getUID();

        // The solid count is computed in the fetch's mapping function, so the callback already has
        // it for the size check.
        plugin.fetch(code, PayloadDecoder.Part.ALL, p -> new Decoded(p, p.grid().solidCount()))
                .whenComplete((decoded, error) -> plugin.runMain(() -> {
                    // Cancellation is checked before the error, so a job cancelled during a
                    // failing fetch still reports "cancelled" with 0 placed.
                    if (job.isCancelled()) {
                        // cancelled while fetching
                        job.release();
                        plugin.send(sender, "bridge.import.cancelled",
                                Placeholder.unparsed("placed", "0"));
                        return;
                    }
                    if (error != null) {
                        job.release();
                        plugin.reportFetchError(sender, code, error);
                        return;
                    }
                    // The world may have been unloaded while the fetch was in flight.
                    World w = Bukkit.getWorld(worldId);
                    if (w == null) {
                        job.release();
                        plugin.send(sender, "bridge.error.no-world");
                        return;
                    }
                    // Without this catch, an exception in beginPaste would escape the callback
                    // with the job still reserved and the sender told nothing.
                    try {
                        beginPaste(sender, job, decoded, w, ox, oy, oz, replaceAir);
                    } catch (RuntimeException e) {
                        job.release();
                        plugin.getLogger().log(Level.SEVERE,
                                "Paste of " + code + " failed to start", e);
                        plugin.send(sender, "bridge.error.api", Placeholder.unparsed("code", code),
                                Placeholder.unparsed("error", String.valueOf(e.getMessage())));
                    }
                }));
    }

    // ------------------------------------------------------------------ stage after fetch

    private void beginPaste(CommandSender sender, JobScheduler.Job job, Decoded decoded, World world,
                            int ox, int oy, int oz, boolean replaceAir) {
        BuildPayload payload = decoded.payload();
        BlockGrid grid = payload.grid();
        TagResolver name = Placeholder.unparsed("name", payload.name());

        // Only solid blocks count toward the limit. With max 50000, a build holding 60000 solid
        // blocks is refused unless the sender has PERM_IMPORT_LARGE.
        long max = plugin.bridgeConfig().maxBlocksDefault();
        if (decoded.solid() > max && !sender.hasPermission(EvlaRiaBridge.PERM_IMPORT_LARGE)) {
            job.release();
            plugin.send(sender, "bridge.error.too-large", name,
                    Placeholder.unparsed("blocks", Long.toString(decoded.solid())),
                    Placeholder.unparsed("max", Long.toString(max)));
            return;
        }
        // top is the highest y written, and getMaxHeight is exclusive. With max height 320 and
        // sizeY 10, oy 310 gives top 319 and passes, while oy 311 gives top 320 and is refused.
        // The message shows max as getMaxHeight() - 1, the highest usable y.
        int top = oy + grid.sizeY() - 1;
        if (oy < world.getMinHeight() || top >= world.getMaxHeight()) {
            job.release();
            plugin.send(sender, "bridge.error.height",
                    Placeholder.unparsed("height", Integer.toString(grid.sizeY())),
                    Placeholder.unparsed("y", Integer.toString(oy)),
                    Placeholder.unparsed("min", Integer.toString(world.getMinHeight())),
                    Placeholder.unparsed("max", Integer.toString(world.getMaxHeight() - 1)));
            return;
        }

        // Unknown palette entries never abort the paste; they are placed as stone, and the sender
        // and the log are told how many there were.
        PaletteResolver.Result<BlockData> palette = resolvePalette(grid.palette());
        if (!palette.unknown().isEmpty()) {
            plugin.send(sender, "bridge.import.unknown-blocks",
                    Placeholder.unparsed("count", Integer.toString(palette.unknown().size())),
                    Placeholder.unparsed("example", palette.unknown().getFirst()));
            plugin.getLogger().warning("Build " + payload.code() + ": "
                    + palette.unknown().size() + " unknown block states replaced by stone: "
                    + palette.unknown());
        }

        ChunkTickets tickets = plugin.chunkTickets(world);
        // The x/z corners are inclusive, so the far edge is origin + size - 1.
        List<long[]> columns = ChunkTickets.columns(ox, oz, ox + grid.sizeX() - 1, oz + grid.sizeZ() - 1);
        plugin.send(sender, "bridge.import.started", name,
                Placeholder.unparsed("blocks", Long.toString(decoded.solid())),
                Placeholder.unparsed("size", grid.sizeX() + "×" + grid.sizeY() + "×" + grid.sizeZ()),
                Placeholder.unparsed("x", Integer.toString(ox)),
                Placeholder.unparsed("y", Integer.toString(oy)),
                Placeholder.unparsed("z", Integer.toString(oz)),
                Placeholder.unparsed("chunks", Integer.toString(columns.size())));

        // watch tick times while chunks load and blocks are placed
        long loadStart = System.nanoTime();
        // The watch starts in the "load" phase and switches to "paste" just before the task
        // starts, so chunk loading and placement are reported separately.
        TickWatch watch = new TickWatch("paste " + payload.code(), "load");
        plugin.jobs().watch(watch, w -> plugin.getLogger().info(w.summary()));

        // No block is placed until every chunk column covering the footprint has been loaded
        // through tickets.
        tickets.load(columns).whenComplete((v, err) -> plugin.runMain(() -> {
            // On failure or cancellation before placement, tickets and job are both released. The
            // watch ends after one tick instead of AFTER_TICKS, since nothing was pasted.
            if (err != null || job.isCancelled()) {
                tickets.release();
                job.release();
                watch.finishAfter(1);
                if (err != null) {
                    plugin.getLogger().log(Level.WARNING,
                            "Chunk loading for " + payload.code() + " failed", err);
                    plugin.send(sender, "bridge.error.api", Placeholder.unparsed("code", payload.code()),
                            Placeholder.unparsed("error", "chunk loading failed"));
                } else {
                    plugin.send(sender, "bridge.import.cancelled",
                            Placeholder.unparsed("placed", "0"));
                }
                return;
            }
            // Chunk load time is measured separately from placement time so the stats line can
            // report both.
            long loadMs = (System.nanoTime() - loadStart) / 1_000_000;
            // Each paste gets its own buffer; PasteTask fills it with the state displaced by every
            // changed block.
            UndoBuffer<BlockData> undo = new UndoBuffer<>();
            long started = System.nanoTime();
            PasteTask<BlockData> task = new PasteTask<>(grid, palette.states(), replaceAir,
                    ox, oy, oz, new WorldBlockTarget(world), undo, System::nanoTime) {
                // Runs for both finished and cancelled pastes, so a partly placed build is still
                // pushed and can be undone.
                @Override
                protected void onComplete(boolean cancelled) {
                    tickets.release();
                    watch.finishAfter(AFTER_TICKS);
                    // push seals the buffer and skips it when empty or when history is disabled,
                    // so a no-op paste leaves the stack untouched.
                    history.push(job.owner(),
                            new UndoHistory.Step<>(world.getUID(), payload.code(), undo));
                    double seconds = (System.nanoTime() - started) / 1_000_000_000.0;
                    String stats = stats(this, seconds) + ", chunks loaded in " + loadMs + " ms";
                    plugin.getLogger().info("Paste " + payload.code() + " (" + payload.name() + ") "
                            + (cancelled ? "cancelled" : "done") + ": " + stats);
                    TagResolver placed = Placeholder.unparsed("placed", Long.toString(placed()));
                    if (cancelled) {
                        plugin.send(sender, "bridge.import.cancelled", placed);
                    } else {
                        plugin.send(sender, "bridge.import.done", name, placed,
                                Placeholder.unparsed("seconds", String.format(Locale.ROOT, "%.1f", seconds)),
                                Placeholder.unparsed("stats", stats));
                    }
                }
            };
            // Phase switches only after the load succeeded, matching the load-phase ending above.
            watch.phase("paste");
            // The progress callback maps the task's fraction into the progress title for the
            // running job.
            job.start(task, p -> progressTitle(sender, "bridge.import.progress", payload.name(), p));
        }));
    }

    // ------------------------------------------------------------------ undo / cancel

    /**
     * Replays the sender's newest undo step; if chunk loading fails or the job is cancelled
     * before replay starts, the step goes back on the stack.
     */
    public void undo(CommandSender sender) {
        // Owner is derived from the sender the same way reserve does, so the history lookup
        // matches the stack that pastes pushed to.
        UUID owner = JobScheduler.ownerOf(sender);
        JobScheduler.Job job = plugin.jobs().reserve(sender, KIND_UNDO);
        if (job == null) {
            busy(sender);
            return;
        }
        // The pop comes after a successful reserve, so a busy sender does not lose a step from the
        // stack.
        UndoHistory.Step<UUID, BlockData> step = history.pop(owner);
        if (step == null) {
            job.release();
            plugin.send(sender, "bridge.undo.nothing");
            return;
        }
        World world = Bukkit.getWorld(step.world());
        if (world == null) {
            job.release();
            plugin.send(sender, "bridge.error.no-world");
            return;
        }
        // The buffer was sealed when pushed, so its size and chunk columns are final.
        UndoBuffer<BlockData> buffer = step.buffer();
        TagResolver code = Placeholder.unparsed("code", step.code());
        plugin.send(sender, "bridge.undo.started", code,
                Placeholder.unparsed("blocks", Integer.toString(buffer.size())));

        ChunkTickets tickets = plugin.chunkTickets(world);
        // Only the chunk columns actually recorded in the buffer are loaded, not the original
        // paste's full footprint.
        tickets.load(buffer.chunkColumns()).whenComplete((v, err) -> plugin.runMain(() -> {
            if (err != null || job.isCancelled()) {
                tickets.release();
                job.release();
                history.push(owner, step); // back on the stack; the undo simply did not happen
                plugin.send(sender, "bridge.undo.aborted", code);
                return;
            }
            long started = System.nanoTime();
            // UndoTask seals the buffer again, which is a no-op for a step from history.
            UndoTask<BlockData> task = new UndoTask<>(buffer, new WorldBlockTarget(world),
                    System::nanoTime) {
                @Override
                protected void onComplete(boolean cancelled) {
                    tickets.release();
                    // seconds covers replay only; chunk loading happened before started was taken.
                    double seconds = (System.nanoTime() - started) / 1_000_000_000.0;
                    plugin.getLogger().info("Undo " + step.code() + (cancelled ? " cancelled" : " done")
                            + ": " + restored() + " blocks, " + ticks() + " ticks, max slice "
                            + String.format(Locale.ROOT, "%.2f", maxSliceNanos() / 1_000_000.0) + " ms");
                    plugin.send(sender, cancelled ? "bridge.undo.cancelled" : "bridge.undo.done", code,
                            Placeholder.unparsed("blocks", Long.toString(restored())),
                            Placeholder.unparsed("seconds", String.format(Locale.ROOT, "%.1f", seconds)));
                }
            };
            job.start(task, p -> progressTitle(sender, "bridge.undo.progress", step.code(), p));
        }));
    }

    /** {@code /build import cancel}: requests cancellation of the sender's running job. */
    public void cancel(CommandSender sender) {
        // A false result means the scheduler had no job for this sender.
        if (plugin.jobs().cancel(JobScheduler.ownerOf(sender))) {
            plugin.send(sender, "bridge.import.cancel-requested");
        } else {
            plugin.send(sender, "bridge.import.nothing-to-cancel");
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Resolves a palette of block-state strings; unknown entries fall back to stone. */
    public static PaletteResolver.Result<BlockData> resolvePalette(List<String> names) {
        // The stone fallback is created once per call and shared by every unknown entry.
        return PaletteResolver.resolve(names, Bukkit::createBlockData,
                Material.STONE.createBlockData());
    }

    private void busy(CommandSender sender) {
        // active can be null if the blocking job ended between reserve and this lookup; "?" is
        // shown then.
        JobScheduler.Job active = plugin.jobs().active(JobScheduler.ownerOf(sender));
        plugin.send(sender, "bridge.error.busy",
                Placeholder.unparsed("job", active == null ? "?" : active.kind()));
    }

    /** Progress title for a running job. */
    Component progressTitle(CommandSender sender, String key, String name, double progress) {
        // The percent is floored, so 0.999 shows as 99 and 100 appears only when progress reaches
        // 1.0.
        return plugin.api().messages().get(sender, key,
                Placeholder.unparsed("name", name),
                Placeholder.unparsed("percent", Integer.toString((int) Math.floor(progress * 100))));
    }

    /** Completion-line stats (blocks/tick, slice times, TPS/MSPT). */
    static String stats(PasteTask<?> t, double seconds) {
        double tps;
        double mspt;
        // If either server statistics call throws, both values become -1 rather than failing the
        // completion message.
        try {
            tps = Bukkit.getTPS()[0];
            mspt = Bukkit.getAverageTickTime();
        } catch (RuntimeException e) {
            tps = -1;
            mspt = -1;
        }
        // The blocks/tick rate counts placed plus unchanged, but not skipped air. For example,
        // 9000 placed plus 1000 unchanged over 50 ticks gives 200 blocks/tick; zero ticks gives 0.
        return String.format(Locale.ROOT,
                "%d blocks placed (%d unchanged) in %.1f s, %d ticks, %.0f blocks/tick, "
                        + "slice avg %.2f ms max %.2f ms, TPS %.1f, MSPT %.1f",
                t.placed(), t.unchanged(), seconds, t.ticks(),
                t.ticks() == 0 ? 0.0 : (t.placed() + t.unchanged()) / (double) t.ticks(),
                t.avgSliceNanos() / 1_000_000.0, t.maxSliceNanos() / 1_000_000.0, tps, mspt);
    }

    /**
     * Pairs the decoded payload with its solid-block count so the size check needs no second pass
     * over the grid.
     */
    private record Decoded(BuildPayload payload, long solid) {
    }
}
