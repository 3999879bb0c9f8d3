/*
 * Plugin entry point that wires the paste, statue and map-art subsystems to the core API and the
 * server scheduler. onEnable gets the core API, loads config, permissions and translations, builds
 * a single-thread executor for file writes, starts the tick job scheduler, then creates the
 * services and registers the command trees, in that order. Services reach shared state through the
 * accessors, and reloadBridgeConfig replaces the config instance and pushes the new budget into
 * the live scheduler. fetch chains a download and a decode on Bukkit's async pool, and
 * reportFetchError turns whatever failure comes out of that chain into a message for the sender.
 */
package net.evlaria.bridge;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.evlaria.bridge.command.BridgeCommands;
import net.evlaria.bridge.maps.MapArtService;
import net.evlaria.bridge.paste.ImportService;
import net.evlaria.bridge.payload.BuildPayload;
import net.evlaria.bridge.payload.PayloadDecoder;
import net.evlaria.bridge.payload.PayloadException;
import net.evlaria.bridge.statue.StatueService;
import net.evlaria.bridge.task.JobScheduler;
import net.evlaria.bridge.world.ChunkTickets;
import net.evlaria.core.api.EvlaRiaApi;
import net.evlaria.core.http.ApiClient;
import net.evlaria.core.http.ApiException;
import net.evlaria.core.i18n.Messages;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class EvlaRiaBridge extends JavaPlugin {

    public static final String PERM_IMPORT = "evlaria.import";
    public static final String PERM_IMPORT_LARGE = "evlaria.import.large";
    public static final String PERM_UNDO = "evlaria.undo";
    public static final String PERM_STATUE = "evlaria.statue";
    public static final String PERM_MAPS = "evlaria.maps";

    private EvlaRiaApi api;
    /**
     * Starting at DEFAULTS means bridgeConfig() returns a usable value even before the first
     * reload; later reloads replace it with a new instance from BridgeConfig.from.
     */
    private BridgeConfig config = BridgeConfig.DEFAULTS;
    private JobScheduler jobs;
    private BukkitTask jobTicker;
    private ExecutorService io;
    private ImportService imports;
    private StatueService statues;
    private MapArtService maps;
    /**
     * Read each time chunkTickets builds a batch, so setPreloadChunks only affects batches created
     * after the change.
     */
    private boolean preloadChunks = true;

    @Override
    public void onEnable() {
        api = EvlaRiaApi.get();
        saveDefaultConfig();
        // At this point jobs and imports are still null, so the pushes inside reloadBridgeConfig
        // are skipped; the scheduler gets its budget from its constructor below instead.
        reloadBridgeConfig();
        ensurePermissions();
        loadTranslations();

        // One worker thread runs queued file writes one at a time in submission order; the daemon
        // flag keeps it from holding the JVM open.
        io = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "EvlaRiaBridge-io");
            t.setDaemon(true);
            return t;
        });

        // Paste work is spread over ticks by this scheduler within the
        // configured budget; it is told how long each tick took.
        jobs = new JobScheduler(config.budgetNanos(), System::nanoTime);
        // Delay 1 and period 1 run the scheduler on every tick; onTickEnd below supplies the
        // duration of each tick.
        jobTicker = getServer().getScheduler().runTaskTimer(this, jobs, 1L, 1L);
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onTickEnd(ServerTickEndEvent event) {
                // Paper's tick-end event gives the measured duration of the tick that just ended.
                jobs.onTickEnd(event.getTickDuration());
            }
        }, this);

        imports = new ImportService(this);
        statues = new StatueService(this);
        maps = new MapArtService(this);
        // Statues and maps get an explicit enable step once all three services exist; imports has
        // none.
        statues.enable();
        maps.enable();

        BridgeCommands commands = new BridgeCommands(this);
        // Each tree from BridgeCommands is registered as a subcommand under the core API.
        commands.all().forEach(cmd -> api.registerSubcommand(this, cmd));

        getLogger().info("EvlaRiaBridge enabled (paste budget " + config.budgetMs() + " ms/tick)");
    }

    @Override
    public void onDisable() {
        // The ticker is cancelled before the scheduler shuts down so no tick runs on it
        // afterwards; the null checks cover an onEnable that failed partway.
        if (jobTicker != null) jobTicker.cancel();
        if (jobs != null) jobs.shutdown();
        if (statues != null) statues.disable();
        if (io != null) {
            // Drain queued file writes before shutdown, but bounded so a stuck
            // worker cannot hang the server stop.
            io.shutdown();
            try {
                if (!io.awaitTermination(5, TimeUnit.SECONDS)) {
                    getLogger().warning("File writes did not finish in 5 s");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, since the wait swallowed it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Reloads config.yml and pushes the new values into the live subsystems. */
    public void reloadBridgeConfig() {
        reloadConfig();
        config = BridgeConfig.from(getConfig());
        // These guards matter only on the first call from onEnable; on later reloads the budget
        // change reaches the running scheduler immediately.
        if (jobs != null) jobs.setBudgetNanos(config.budgetNanos());
        if (imports != null) imports.configChanged();
    }

    private void ensurePermissions() {
        PluginManager pluginManager = getServer().getPluginManager();
        for (String perm : List.of(PERM_IMPORT, PERM_IMPORT_LARGE, PERM_UNDO, PERM_STATUE, PERM_MAPS)) {
            // A node already defined elsewhere, for example in plugin.yml, keeps its own default.
            if (pluginManager.getPermission(perm) == null) {
                // OP by default; only registered when not already defined.
                pluginManager.addPermission(new Permission(perm, PermissionDefault.OP));
            }
        }
    }

    private void loadTranslations() {
        for (String lang : Messages.BUNDLED_LANGUAGES) {
            try (InputStream in = getResource("lang/" + lang + ".yml")) {
                // A language with no bundled file is skipped without a warning.
                if (in == null) continue;
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
                api.messages().addTranslations(lang, Messages.flatten(yml));
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Could not read lang/" + lang + ".yml", e);
            }
        }
    }

    public EvlaRiaApi api() {
        return api;
    }

    public BridgeConfig bridgeConfig() {
        return config;
    }

    public JobScheduler jobs() {
        return jobs;
    }

    public ImportService imports() {
        return imports;
    }

    public StatueService statues() {
        return statues;
    }

    public MapArtService maps() {
        return maps;
    }

    /** Chunk-ticket batch wired to the server-wide preload switch. */
    public ChunkTickets chunkTickets(World world) {
        // A fresh batch per call, capturing the preload flag as it stands now.
        return new ChunkTickets(this, world, preloadChunks);
    }

    public void setPreloadChunks(boolean preload) {
        this.preloadChunks = preload;
    }

    public Executor io() {
        return io;
    }

    /** Schedules work on Bukkit's async pool, off the server thread. */
    public Executor async() {
        // Each submitted runnable becomes its own Bukkit async task.
        return r -> getServer().getScheduler().runTaskAsynchronously(this, r);
    }

    /** Runs on the main server thread (immediately if already on it). */
    public void runMain(Runnable r) {
        // Once the plugin is disabled, work is dropped rather than run or scheduled.
        if (!isEnabled()) return;
        if (getServer().isPrimaryThread()) r.run();
        else getServer().getScheduler().runTask(this, r);
    }

    /**
     * Built from the current config on every call, so limits follow reloads.
     */
    public PayloadDecoder.Limits limits() {
        return new PayloadDecoder.Limits(config.maxSizeX(), config.maxSizeY(),
                config.maxSizeZ(), config.maxMaps());
    }

    /**
     * Download a build and decode it off the server thread: the download and
     * the decode (plus the {@code after} step) both run on the async pool.
     *
     * @param part which slice of the payload to decode
     */
    public <R> CompletableFuture<R> fetch(String code, PayloadDecoder.Part part,
                                          PayloadStep<R> after) {
        // Client and limits are captured on the calling thread, so a reload during the download
        // does not change the limits this fetch decodes with.
        ApiClient client = api.apiClient();
        PayloadDecoder.Limits limits = limits();
        return CompletableFuture
                .supplyAsync(() -> client.fetchBuildJson(code), async())
                .thenCompose(f -> f) // flatten the async download's CompletableFuture
                .thenApplyAsync(json -> {
                    try {
                        return after.apply(PayloadDecoder.decode(json, limits, part));
                    } catch (PayloadException e) {
                        // PayloadException is checked, so it is wrapped to escape the lambda; the
                        // future completes exceptionally and reportFetchError unwraps it again.
                        throw new CompletionException(e);
                    }
                }, async());
    }

    /** Runs on the async downstream thread — keep it to thread-safe work. */
    @FunctionalInterface
    public interface PayloadStep<R> {
        /**
         * A PayloadException thrown here surfaces the same way as a decode failure.
         */
        R apply(BuildPayload payload) throws PayloadException;
    }

    public void send(CommandSender to, String key, TagResolver... placeholders) {
        api.messages().send(to, key, placeholders);
    }

    /** Maps a build-fetch failure to a message with the build code included. */
    public void reportFetchError(CommandSender to, String code, Throwable error) {
        Throwable e = error;
        // Peels wrapper layers until a real cause is reached; e.g.
        // CompletionException(ExecutionException(ApiException)) ends at the ApiException, while a
        // wrapper with no cause is reported as itself.
        while ((e instanceof CompletionException || e instanceof ExecutionException)
                && e.getCause() != null) {
            e = e.getCause();
        }
        // Unparsed placeholders insert the text literally, so a code or error message cannot
        // inject MiniMessage tags.
        TagResolver codeTag = Placeholder.unparsed("code", code);
        // A 404 gets the not-found message; any other status falls to the next branch as generic
        // text such as "HTTP 500".
        if (e instanceof ApiException api && api.status() == 404) {
            send(to, "bridge.error.not-found", codeTag);
        } else if (e instanceof ApiException api) {
            send(to, "bridge.error.api", codeTag, Placeholder.unparsed("error", "HTTP " + api.status()));
        } else if (e instanceof PayloadException pe) {
            send(to, "bridge.error.payload", codeTag, Placeholder.unparsed("error", pe.getMessage()));
        } else if (e instanceof IllegalArgumentException) {
            send(to, "bridge.error.invalid-code", codeTag);
        } else {
            // A null message falls back to the class name, e.g. "NullPointerException"; only this
            // unexpected case is logged with its stack trace.
            String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            send(to, "bridge.error.api", codeTag, Placeholder.unparsed("error", msg));
            getLogger().log(Level.WARNING, "Fetching build " + code + " failed", e);
        }
    }

    /** Normalizes forgiving input: trims whitespace and uppercases. */
    public static String normalizeCode(String code) {
        // For example " ab12x " becomes "AB12X"; Locale.ROOT avoids locale-specific case rules
        // such as Turkish dotted and dotless i.
        return code.strip().toUpperCase(Locale.ROOT);
    }
}
