package net.evlaria.bridge.task;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Measures server ticks while a job runs and summarizes them per phase. Fed by {@link JobScheduler#onTickEnd}.
 * <p>
 * A watch spans its named phases, plus a fixed number of {@code after} ticks once {@link #finishAfter(int)} is called.
 */
public final class TickWatch {

    /**
     * Tick duration above which a tick counts as over budget.
     */
    private static final double LOST_TICK_MS = 50.0;

    private final String label;

    private static final class Phase {

        int ticks;
        double sum;
        double max;
        double ourAtMax;
        int over50;
    }

    private final Map<String, Phase> phases = new LinkedHashMap<>();
    private String phase;
    /**
     * -1 means no after window yet; record() then never reports completion.
     */
    private int afterTicksLeft = -1;

    public TickWatch(final String label, final String firstPhase) {
        this.label = label;
        this.phase = firstPhase;
    }

    /**
     * Switch the bucket that incoming ticks accumulate into.
     */
    public void phase(final String name) {
        this.phase = name;
    }

    /**
     * Start the fixed {@code after} window: complete once {@code ticks} more ticks are recorded. Those ticks are filed
     * under {@code after}.
     */
    public void finishAfter(final int ticks) {
        this.phase = "after";
        this.afterTicksLeft = ticks;
    }

    /**
     * Record one finished tick.
     *
     * @param tickMs total server tick duration.
     * @param ourMs  scheduler time spent inside that same tick.
     * @return true when the post-phase window is complete and the handler should fire.
     */
    public boolean record(final double tickMs, final double ourMs) {
        // Phases are created lazily, so a phase with no recorded ticks never appears in the
        // summary.
        final Phase p = this.phases.computeIfAbsent(this.phase, k -> new Phase());
        p.ticks++;
        p.sum += tickMs;
        // ourAtMax tracks the scheduler share of the worst tick only, not of the phase overall.
        if (tickMs > p.max) {
            p.max = tickMs;
            p.ourAtMax = ourMs;
        }
        if (tickMs > TickWatch.LOST_TICK_MS) {
            p.over50++;
        }

        // After the window ends the counter stays at zero, so every later record also returns
        // true; onTickEnd drops the watch on the first true.
        if (this.afterTicksLeft > 0) {
            this.afterTicksLeft--;
        }
        // finishAfter(0) completes on the very next recorded tick, which is still counted under
        // after.
        return this.afterTicksLeft == 0;
    }

    /**
     * Worst tick time across all phases.
     */
    public double maxTickMs() {
        double m = 0.0;
        for (final Phase p : this.phases.values()) {
            m = Math.max(m, p.max);
        }
        return m;
    }

    /**
     * Ticks measured over the 50 ms budget, across all phases.
     */
    public int ticksOver50() {
        int n = 0;
        for (final Phase p : this.phases.values()) {
            n += p.over50;
        }
        return n;
    }

    /**
     * One-line tick report in insertion order.
     */
    public String summary() {
        final StringJoiner j = new StringJoiner("; ", "Server ticks during " + this.label + ": ", "");
        this.phases.forEach((name, p) -> j.add(String.format(Locale.ROOT,
                "%s %d ticks avg %.1f ms max %.1f ms (bridge %.1f ms of it), >50 ms: %d",
                name, p.ticks, p.ticks == 0 ? 0.0 : p.sum / p.ticks, p.max, p.ourAtMax, p.over50)));
        return j.toString();
    }
}
