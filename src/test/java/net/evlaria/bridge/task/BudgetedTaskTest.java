/*
 * Drives a BudgetedTask through a fake clock that each step moves 3 ns forward, so the steps per
 * tick follow from the budget passed to tick.
 */
package net.evlaria.bridge.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class BudgetedTaskTest {
    long now;
    final List<Boolean> completions = new ArrayList<>();

    BudgetedTask task(int total) {
        return new BudgetedTask(() -> now) {
            int done;
            protected boolean step() {
                if (done == total) return false;
                done++;
                now += 3;
                return true;
            }
            public double progress() {
                return 0;
            }
            protected void onComplete(boolean cancelled) {
                completions.add(cancelled);
            }
        };
    }

    /** Steps until the budget is spent (one step over), at least one step, completes once. */
    @Test
    void budgetAndCompletion() {
        BudgetedTask t = task(6);
        // Steps ending at 3, 6 and 9 ns stay under the 10 ns budget; the fourth reaches 12 and
        // ends the slice.
        assertEquals(4, t.tick(10));
        assertEquals(1, t.tick(0));
        assertEquals(1, t.tick(100));
        assertEquals(0, t.tick(100));
        assertEquals(List.of(false), completions);
        // The first slice, four steps of 3 ns, is the longest one.
        assertEquals(12, t.maxSliceNanos());
    }
}
