package net.evlaria.bridge.task;

import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

/**
 * {@link BudgetedTask} that runs a caller action once per index in {@code 0..count}. Completion and cancellation are
 * owned by the scheduler.
 */
public class IndexedTask extends BudgetedTask {

    private final int count;
    private final IntConsumer action;
    private int next;

    public IndexedTask(final int count, final IntConsumer action, final LongSupplier nanoClock) {
        super(nanoClock);
        this.count = count;
        this.action = action;
    }

    @Override
    protected boolean step() {
        // Once next reaches count this keeps returning false, so extra calls never invoke the
        // action past count - 1.
        if (this.next >= this.count) {
            return false;
        }
        this.action.accept(this.next++);
        return true;
    }

    @Override
    public double progress() {
        // An empty range counts as complete. A negative count also gives step() false at once, but
        // this would then report a negative or odd fraction.
        return this.count == 0 ? 1.0 : (double) this.next / this.count;
    }

    public int done() {
        return this.next;
    }
}
