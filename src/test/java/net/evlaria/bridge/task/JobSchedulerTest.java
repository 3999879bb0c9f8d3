/*
 * Checks JobScheduler against a fake nanosecond clock that each Steps step moves 200 000 ns, with
 * a budget of 1 000 000 ns per run. The first test covers two owners sharing the budget, the
 * progress bar and the one-job-per-owner slot; the second covers console senders, cancelling a
 * reserved job before it starts, and tick watches fired at tick end.
 */
package net.evlaria.bridge.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class JobSchedulerTest {
    long now;
    final JobScheduler s = new JobScheduler(1_000_000, () -> now);

    class Steps extends BudgetedTask {
        int done, total;
        Steps(int total) {
            super(() -> now);
            this.total = total;
        }
        protected boolean step() {
            if (done == total) return false;
            done++;
            now += 200_000;
            return true;
        }
        public double progress() {
            return done / (double) total;
        }
    }

    static CommandSender console() {
        // A new sender on each call, so the shared console slot cannot come from object identity.
        return new CommandSender() {
            public String getName() {
                return "c";
            }
            public boolean hasPermission(String n) {
                return true;
            }
        };
    }

    /** Two jobs split the budget; bars refresh every few ticks and go when done; one job per owner. */
    @Test
    void budgetSharedProgressBarOneJobPerOwner() {
        Player a = new Player(null, "A", null), b = new Player(null, "B", null);
        JobScheduler.Job ja = s.reserve(a, "paste");
        // The owner already holds a reservation, so a second one is refused with null whatever its
        // name.
        assertNull(s.reserve(a, "undo"));
        Steps ta = new Steps(100), tb = new Steps(100);
        ja.start(ta, p -> Component.text(p.toString()));
        s.reserve(b, "paste").start(tb, null);
        // Releasing after start does not stop the job: ta still reaches all 100 steps below.
        ja.release();
        s.run();
        // Five steps of 200 000 ns spend the 1 000 000 ns budget, three going to the first job and
        // two to the second.
        assertEquals(List.of(3, 2), List.of(ta.done, tb.done));
        BossBar bar = a.activeBossBars().iterator().next();
        // After one run the bar exists but still shows 0, although 3 of 100 steps are done.
        assertEquals(0f, bar.progress());
        for (int i = 0; i < 4; i++) s.run();
        // Five runs of 3 steps each give ta 15 of 100, which the refreshed bar now shows.
        assertEquals(0.15f, bar.progress());
        // tb was started with a null title function, so b gets no bar.
        assertTrue(b.activeBossBars().isEmpty());
        while (s.running() > 0) s.run();
        assertTrue(a.activeBossBars().isEmpty());
        assertEquals(100, ta.done);
    }

    /** Console senders share a slot; a job cancelled while pending never steps; watches fire once, and may add one. */
    @Test
    void cancelBeforeStartAndWatch() {
        CommandSender c = console();
        JobScheduler.Job j = s.reserve(c, "paste");
        assertNull(s.reserve(console(), "paste"));
        assertTrue(s.cancel(JobScheduler.CONSOLE));
        Steps t = new Steps(5);
        j.start(t, null);
        s.run();
        // Cancelled while pending, the task is finished on the first run without taking any step.
        assertEquals(0, t.done);
        assertTrue(t.isCancelled() && t.isFinished());
        assertFalse(s.cancel(JobScheduler.CONSOLE));
        s.reserve(c, "undo").release();
        assertNotNull(s.reserve(c, "paste"));
        TickWatch w = new TickWatch("x", "load"), next = new TickWatch("y", "load");
        List<TickWatch> fired = new ArrayList<>();
        s.watch(w, d -> {
            fired.add(d);
            s.watch(next, fired::add);
        });
        s.watch(new TickWatch("z", "load"), fired::add);
        s.onTickEnd(5);
        w.finishAfter(1);
        next.finishAfter(0);
        s.onTickEnd(5);
        // z is never told to finish, so it never fires, and w does not fire again on this third
        // tick end.
        s.onTickEnd(5);
        assertEquals(List.of(w, next), fired);
    }
}
