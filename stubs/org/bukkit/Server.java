// Stand-in for the Paper server (a host program, not rebuilt): one world, one player, ticks driven
// by tick(), plug-in loading from plugin.yml, events, the scheduler, maps and command dispatch.
package org.bukkit;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final Logger logger = Logger.getLogger("Server");
    private final Thread mainThread = Thread.currentThread();
    private final File pluginsFolder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<World> worlds;
    private final Player player;
    private final Map<Integer, MapView> maps = new HashMap<>();
    private final Deque<Double> recentTicks = new ArrayDeque<>();
    private int currentTick;

    /** Becomes the server that {@link Bukkit} answers for; plug-in folders go below {@code pluginsFolder}. */
    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        this.worlds = List.of(new World(this, "world"));
        this.player = new Player(this, "Steve", new Location(worlds.getFirst(), 0.5, 64, 0.5));
        Bukkit.setServer(this);
    }

    /** Creates and enables the plug-in whose class plugin.yml names, as a server does at start. */
    public JavaPlugin loadPlugin() throws IOException {
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml on the classpath");
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            String name = yml.getString("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getString("main")).getConstructor().newInstance();
            plugin.init(this, name, new File(pluginsFolder, name));
            logger.info("Enabling " + name + " v" + yml.getString("version"));
            plugin.setEnabled(true);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot create the plug-in's main class", e);
        }
    }

    /** Disables the plug-in, then cancels its tasks and drops its listeners. */
    public void disablePlugin(JavaPlugin plugin) {
        logger.info("Disabling " + plugin.getName());
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterEvents(plugin);
    }

    /** One tick: due sync tasks, then ServerTickEndEvent with the tick's length. */
    public void tick() {
        long start = System.nanoTime();
        scheduler.runDue(++currentTick);
        double ms = (System.nanoTime() - start) / 1e6;
        recentTicks.addLast(ms);
        if (recentTicks.size() > 100) recentTicks.removeFirst();
        pluginManager.callEvent(new ServerTickEndEvent(ms));
    }

    /** Ticks per second over the recent ticks, counting each tick as at least 50 ms. */
    public double[] getTPS() {
        double tps = recentTicks.isEmpty() ? 20.0
                : 1000.0 / recentTicks.stream().mapToDouble(ms -> Math.max(50.0, ms)).average().orElse(50.0);
        // All three entries are this one figure over the last 100 ticks; Paper gives 1, 5 and 15
        // minute averages.
        return new double[] {tps, tps, tps};
    }

    public double getAverageTickTime() {
        return recentTicks.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(UUID uid) {
        return worlds.stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    public Player getPlayer() {
        return player;
    }

    public Entity getEntity(UUID uuid) {
        for (World w : worlds) {
            for (Entity e : w.getEntities()) {
                if (e.getUniqueId().equals(uuid)) return e;
            }
        }
        return null;
    }

    public MapView getMap(int id) {
        return maps.get(id);
    }

    /** The next map id; fires MapInitializeEvent. */
    public MapView createMap(World world) {
        MapView map = new MapView(maps.size());
        maps.put(map.getId(), map);
        pluginManager.callEvent(new MapInitializeEvent(map));
        return map;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed command line (without the slash) as the sender; errors reach the sender as text. */
    public void dispatch(CommandSender sender, String line) {
        Entity executor = sender instanceof Entity e ? e : null;
        try {
            dispatcher.execute(line, new CommandSourceStack(executor == null ? null : executor.getLocation(),
                    sender, executor));
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Command '" + line + "' failed", e);
            sender.sendMessage(Component.text("An internal error occurred", NamedTextColor.RED));
        }
    }
}
