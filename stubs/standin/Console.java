// Stand-in for the Paper server's console (the start): loads the plug-in named by plugin.yml, ticks
// 20 times a second and reads lines from standard input: a command typed by Steve, or
// tp <x> <y> <z> [yaw pitch], tab <partial command>, reload, stop (or end of input).
package standin;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs a 50 ms tick loop and handles queued input lines before each tick; unlike Paper's console,
 * plain lines run as commands of the one player, not of a console sender.
 */
public final class Console {
    private static final String STOP = "stop";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("plugins"));
        JavaPlugin plugin = server.loadPlugin();
        Player steve = server.getPlayer();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.stripLeading());
            } catch (Exception e) {
                // end of input
            }
            lines.add(STOP);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Ready: type a command as Steve (build ...), tp, tab, reload or stop");

        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                String[] w = line.split(" +");
                switch (w[0].toLowerCase(Locale.ROOT)) {
                    case "" -> { }
                    case STOP -> {
                        server.disablePlugin(plugin);
                        return;
                    }
                    // Disables and reloads only this one plug-in, unlike Paper's reload, which
                    // reloads every plug-in.
                    case "reload" -> {
                        server.disablePlugin(plugin);
                        plugin = server.loadPlugin();
                    }
                    case "tp" -> {
                        try {
                            steve.teleport(new Location(steve.getWorld(), Double.parseDouble(w[1]),
                                    Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                                    w.length > 5 ? Float.parseFloat(w[4]) : 0f, w.length > 5 ? Float.parseFloat(w[5]) : 0f));
                            System.out.println("Steve is at " + line.substring(3));
                        } catch (RuntimeException e) {
                            System.out.println("usage: tp <x> <y> <z> [yaw pitch]");
                        }
                    }
                    case "tab" -> System.out.println(server.getDispatcher().complete(
                            line.length() > 4 ? line.substring(4) : "", new CommandSourceStack(
                                    steve.getLocation(), steve, steve)));
                    default -> server.dispatch(steve, line.startsWith("/") ? line.substring(1) : line);
                }
            }
            server.tick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
            else next = System.nanoTime();
        }
    }
}
