// Stand-in for the Paper API: sync tasks run by the server's ticks, async tasks on a daemon pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    /** On the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, -1);
    }

    /** First after {@code delay} ticks (at least one), then every {@code period} ticks; a period below 1 runs once. */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A disabled plug-in may schedule here; Bukkit refuses it.
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(plugin, task, 0, -1);
        async.execute(() -> {
            if (!t.isCancelled()) run(t);
        });
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> {
            if (t.owner == plugin) t.cancel();
        });
    }

    /** Called by the server's tick: runs every task due by {@code tick}, in the order they were scheduled. */
    public void runDue(long tick) {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick = tick;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) {
                if (t.nextTick <= tick) due.add(t);
            }
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            run(t);
            synchronized (this) {
                // A period of 0 runs once here; Bukkit repeats it every tick.
                if (t.period > 0) t.nextTick = tick + t.period;
                else tasks.remove(t);
            }
        }
    }

    private static void run(BukkitTask t) {
        try {
            t.action.run();
        } catch (RuntimeException e) {
            Logger.getLogger(t.owner == null ? "Server" : t.owner.getName()).log(Level.WARNING, "Task failed", e);
        }
    }
}
