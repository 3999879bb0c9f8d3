package net.evlaria.bridge.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Owns long-running background jobs and shares a per-tick nanosecond budget among them.
 * <p>
 * Slicing is time-based, not step-based: each running job gets an equal share of {@code budgetNanos} (but at least a
 * minimum slice), capped by what is left of the budget in this run.
 * <p>
 * {@link #reserve(CommandSender, String)} caps jobs to one per sender, with the console counted as one sender.
 * <p>
 * Progress bar updates piggyback on the cadence of the drive tick.
 */
public final class JobScheduler implements Runnable {

    /**
     * Reserve key for the console sender, which has no UUID of its own.
     */
    public static final UUID CONSOLE = new UUID(0L, 0L);

    /**
     * Drive ticks between progress-bar refreshes.
     */
    static final int PROGRESS_INTERVAL = 5;

    /**
     * A reserved slot. Handed back by {@link #reserve}: launchers do their fallible pre-flight work, build the task and
     * hand it to {@link #start}; on any failure they {@link #release()} the slot. No progress bar is shown when the
     * sender is not a player.
     */
    public final class Job {

        private final UUID owner;
        private final String kind;
        private final CommandSender sender;
        private BudgetedTask task;
        private Function<Double, Component> title;
        private BossBar bar;
        private boolean cancelled;

        private Job(final UUID owner, final String kind, final CommandSender sender) {
            this.owner = owner;
            this.kind = kind;
            this.sender = sender;
        }

        public String kind() {
            return this.kind;
        }

        public UUID owner() {
            return this.owner;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isPending() {
            return this.task == null;
        }

        /**
         * Registered task; null until the job is started.
         */
        public BudgetedTask task() {
            return this.task;
        }

        /**
         * Commits the task and presents the progress bar for players.
         *
         * @throws IllegalStateException     if already started, or the slot was released.
         * @param title refreshed with the latest progress.
         */
        public void start(final BudgetedTask task, final Function<Double, Component> title) {
            if (this.task != null) {
                throw new IllegalStateException("job already started");
            }
            // Rejects starting a slot that was released or replaced; reference identity matters,
            // since a newer job of the same owner may hold the key.
            if (JobScheduler.this.jobs.get(this.owner) != this) {
                throw new IllegalStateException("job is no longer active");
            }
            this.task = task;
            this.title = title;
            // Console and other non-player senders get no bar, and a null title also suppresses
            // it, so bar-refresh code relies on bar being non-null only when title is set.
            if (this.sender instanceof Player player && title != null) {
                this.bar = BossBar.bossBar(title.apply(0.0), 0.0f, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS);
                player.showBossBar(this.bar);
            }
            // Mid-prep cancel lands here: make it cooperative from the first slice on.
            if (this.cancelled) {
                task.cancel();
            }
        }

        /**
         * Returns the slot to the scheduler: cancel path for a task that never started; a started job runs under
         * {@link JobScheduler#run()} and is finished by the tick loop, not by its launcher.
         */
        public void release() {
            // Started jobs are owned by the tick loop; releasing them here would leave a running
            // task with no scheduler entry, so this is a no-op.
            if (this.task != null) {
                return;
            }
            // Two-argument remove only drops the entry if it still maps to this job, so a stale
            // handle cannot evict a newer reservation.
            JobScheduler.this.jobs.remove(this.owner, this);
        }
    }

    private final Map<UUID, Job> jobs = new LinkedHashMap<>();
    private final LongSupplier clock;
    private volatile long budgetNanos;
    private long tickCount;

    // Time spent running jobs in the last drive tick, reported to tick watches.
    private long lastRunNanos;

    // TPS watches, told about every finished tick (see onTickEnd).
    private final Map<TickWatch, Consumer<TickWatch>> watches = new LinkedHashMap<>();

    public JobScheduler(final long budgetNanos, final LongSupplier nanoClock) {
        this.budgetNanos = budgetNanos;
        this.clock = nanoClock;
    }

    public void setBudgetNanos(final long budgetNanos) {
        this.budgetNanos = budgetNanos;
    }

    public long budgetNanos() {
        return this.budgetNanos;
    }

    /**
     * Reserve key for a command sender: the player's UUID, or {@link #CONSOLE} for everything else.
     */
    public static UUID ownerOf(final CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : CONSOLE;
    }

    /**
     * Reserve a slot for a job; null when the owner already has one.
     */
    public Job reserve(final CommandSender sender, final String kind) {
        final UUID owner = ownerOf(sender);
        // One job per owner: every non-player sender shares the CONSOLE key, so console-like
        // senders contend for a single slot.
        if (this.jobs.containsKey(owner)) {
            return null;
        }
        final Job job = new Job(owner, kind, sender);
        this.jobs.put(owner, job);
        return job;
    }

    public Job active(final UUID owner) {
        return this.jobs.get(owner);
    }

    /**
     * Cancel this owner's job if any: cooperative, takes effect at the next step boundary (or at start for a job
     * still being prepared).
     */
    public boolean cancel(final UUID owner) {
        final Job job = this.jobs.get(owner);
        if (job == null) {
            return false;
        }
        job.cancelled = true;
        if (job.task != null) {
            job.task.cancel();
        }
        return true;
    }

    public int running() {
        return this.jobs.size();
    }

    @Override
    public void run() {
        this.tickCount++;
        this.lastRunNanos = 0L;

        // Snapshot of started jobs, so finish() can remove entries from jobs while iterating
        // without a ConcurrentModificationException; pending jobs take no budget.
        final List<Job> runnable = new ArrayList<>();
        for (final Job job : this.jobs.values()) {
            if (job.task != null) {
                runnable.add(job);
            }
        }
        if (runnable.isEmpty()) {
            // An idle tick leaves lastRunNanos at 0 rather than the previous tick's value.
            return;
        }

        final long start = this.clock.getAsLong();
        try {
            this.tickStep(runnable, start);
        } finally {
            this.lastRunNanos = this.clock.getAsLong() - start;
        }
    }

    /**
     * Run one slice of every started job, finishing the ones that are done and refreshing progress bars.
     */
    private void tickStep(final List<Job> runnable, final long start) {
        // Each runnable job gets an equal share of the budget, but never less than a minimum slice.
        final long share = Math.max(this.budgetNanos / runnable.size(), 100_000L);
        for (final Job job : runnable) {
            // Hard ceiling on total spend: the budget is meant for the whole tick.
            final long left = this.budgetNanos - (this.clock.getAsLong() - start);
            // A zero budget still lets the task run one step.
            job.task.tick(Math.max(Math.min(share, left), 0L));
            if (job.task.isFinished()) {
                this.finish(job);
            } else if (job.bar != null && this.tickCount % JobScheduler.PROGRESS_INTERVAL == 0) {
                final double p = job.task.progress();
                // Progress is clamped because subclasses may report values outside 0..1.
                job.bar.progress((float) Math.max(0.0, Math.min(1.0, p)));
                job.bar.name(job.title.apply(p));
            }
        }
    }

    /**
     * Time spent running jobs in the last drive tick, for watchers.
     */
    public long lastRunNanos() {
        return this.lastRunNanos;
    }

    /**
     * Register a TPS watch: every finished tick gets recorded into it and {@code onDone} fires once the watch has seen
     * enough ticks.
     */
    public void watch(final TickWatch watch, final Consumer<TickWatch> onDone) {
        this.watches.put(watch, onDone);
    }

    /**
     * Record one finished tick (total ms, plus our share of it) into every watch, and fire + drop the ones that saw
     * enough.
     */
    public void onTickEnd(final double tickMs) {
        if (this.watches.isEmpty()) {
            return;
        }

        final double ourMs = this.lastRunNanos / 1_000_000.0;

        // Iterates a copy, so a callback may register a new watch (seen from the next tick on).
        for (final Map.Entry<TickWatch, Consumer<TickWatch>> entry : new ArrayList<>(this.watches.entrySet())) {
            // Removal happens before the callback, so onDone fires once per watch even if it
            // registers a new watch.
            if (entry.getKey().record(tickMs, ourMs)) {
                this.watches.remove(entry.getKey());
                entry.getValue().accept(entry.getKey());
            }
        }
    }

    private void finish(final Job job) {
        // Conditional remove, matching release(), so only this job's own entry is dropped.
        this.jobs.remove(job.owner, job);
        if (job.bar != null && job.sender instanceof Player player) {
            player.hideBossBar(job.bar);
        }
    }

    /**
     * Shutdown: signal cancel to every task and finish it immediately.
     */
    public void shutdown() {
        // Copied because finish() removes from jobs during the loop.
        for (final Job job : new ArrayList<>(this.jobs.values())) {
            job.cancelled = true;
            // Force stop the task
            if (job.task != null) {
                job.task.cancel();
                // Finish the task now unless it has already finished
                job.task.finishIfCancelled();
            }
            this.finish(job);
        }
        this.jobs.clear();
        this.watches.clear();
    }
}
