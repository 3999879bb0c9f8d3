package net.evlaria.bridge.task;

import java.util.function.LongSupplier;

/**
 * Unit of work the scheduler can drive for a bounded amount of time. Subclasses produce bounded increments of work from
 * {@link #step()}; the scheduler keeps calling it until the tick budget is spent.
 * <p>
 * Cancellation is cooperative: {@link #cancel()} just sets a flag that is checked between steps, so an in-flight
 * {@code step()} always completes before teardown begins.
 */
public abstract class BudgetedTask {

    private final LongSupplier clock;

    private boolean finished;
    private boolean cancelled;

    private long ticks;
    private long steps;
    private long maxSliceNanos;
    private long totalSliceNanos;

    protected BudgetedTask(final LongSupplier nanoClock) {
        this.clock = nanoClock;
    }

    /**
     * Perform one bounded increment of work. Return {@code true} while more work remains, {@code false} when done.
     */
    protected abstract boolean step();

    /**
     * Fraction complete, 0.0–1.0, surfaced on the boss bar.
     */
    public abstract double progress();

    /**
     * Runs once when the task finishes or is cancelled; {@code wasCancelled} tells which.
     */
    protected void onComplete(final boolean wasCancelled) {
    }

    /**
     * Spend up to {@code budgetNanos} on steps; marks the task finished and fires {@code onComplete} once when done or
     * cancelled. The clock is only checked after each step, so the task may overshoot the budget by one step.
     *
     * @return The number of steps completed.
     */
    public final int tick(final long budgetNanos) {
        // A finished task never steps again and never re-fires onComplete, so ticking it again is
        // harmless and reports zero steps.
        if (this.finished) {
            return 0;
        }
        final long start = this.clock.getAsLong();
        // Deadline is compared by subtraction below, so a clock value wrapping past Long.MAX_VALUE
        // still orders correctly.
        final long deadline = start + budgetNanos;
        int done = 0;
        boolean more = true;
        // Cancellation is checked before each step, so a task cancelled before this tick runs no
        // step at all and goes straight to onComplete(true).
        while (!this.cancelled && (more = this.step())) {
            done++;
            // Deadline check after the first step so starved jobs still inch forward.
            if (this.clock.getAsLong() - deadline >= 0) {
                break;
            }
        }

        // Slice accounting.
        final long slice = this.clock.getAsLong() - start;
        this.ticks++;
        this.steps += done;
        this.totalSliceNanos += slice;
        this.maxSliceNanos = Math.max(this.maxSliceNanos, slice);

        // The cancelled flag wins over a finished step: a task that ran out of work and was
        // cancelled in the same tick reports onComplete(true).
        if (this.cancelled || !more) {
            this.finished = true;
            this.onComplete(this.cancelled);
        }
        return done;
    }

    /**
     * Request cooperative cancellation; the task finishes (calling {@code onComplete(true)}) on its next
     * {@link #tick(long)} or {@link #finishIfCancelled()}.
     */
    public final void cancel() {
        this.cancelled = true;
    }

    /**
     * Finish immediately if cancelled and not yet finished, for when {@code tick} won't be called again. Calls
     * {@code onComplete(true)} exactly once, same as the slice path.
     */
    public final void finishIfCancelled() {
        // Guarded by finished, so this and the tick path together call onComplete at most once.
        if (this.cancelled && !this.finished) {
            this.finished = true;
            this.onComplete(true);
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final long ticks() {
        return this.ticks;
    }

    public final long steps() {
        return this.steps;
    }

    public final long maxSliceNanos() {
        return this.maxSliceNanos;
    }

    public final double avgSliceNanos() {
        // Zero ticks yields 0.0 instead of dividing by zero.
        return this.ticks == 0 ? 0.0 : (double) this.totalSliceNanos / this.ticks;
    }
}
