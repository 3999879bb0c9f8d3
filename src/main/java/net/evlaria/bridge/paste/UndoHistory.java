package net.evlaria.bridge.paste;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-actor stack of undo buffers: completed builds push a step, {@code /build undo}
 * pops the newest. Each step records the world it was taken in.
 *
 * @param <W> the world key
 * @param <T> the block-state representation
 */
public final class UndoHistory<W, T> {

    public record Step<W, T>(W world, String code, UndoBuffer<T> buffer) {
    }

    private final Map<UUID, Deque<Step<W, T>>> steps = new HashMap<>();
    /**
     * Volatile, so a reload on another thread is seen by the next push; the map itself is not
     * synchronised.
     */
    private volatile int maxSteps;

    public UndoHistory(int maxSteps) {
        this.maxSteps = maxSteps;
    }

    /** Hot-reload hook for {@code undo.max-steps}; the new limit applies on the next push. */
    public void setMaxSteps(int maxSteps) {
        this.maxSteps = maxSteps;
    }

    /** Pushes a completed build's buffer (sealed here); the oldest beyond the limit is dropped. */
    public void push(UUID owner, Step<W, T> step) {
        // Sealed before the emptiness check, so even a discarded buffer rejects further records.
        step.buffer().seal();
        if (maxSteps <= 0 || step.buffer().size() == 0) {
            return; // history disabled, or a build with nothing to undo (all-air / no-op paste)
        }
        Deque<Step<W, T>> d = steps.computeIfAbsent(owner, k -> new ArrayDeque<>());
        d.addLast(step);
        // A loop rather than a single removal, because a lowered limit can leave several surplus
        // steps to trim.
        while (d.size() > maxSteps) {
            d.removeFirst();
        }
    }

    /** Pops the newest step, or {@code null} when the actor's stack is empty. */
    public Step<W, T> pop(UUID owner) {
        Deque<Step<W, T>> d = steps.get(owner);
        if (d == null || d.isEmpty()) {
            return null;
        }
        Step<W, T> s = d.removeLast();
        if (d.isEmpty()) {
            // Empty stacks are removed so the map does not keep one entry per past actor.
            steps.remove(owner);
        }
        return s;
    }

    /** How many steps the actor may undo. */
    public int size(UUID owner) {
        Deque<Step<W, T>> d = steps.get(owner);
        return d == null ? 0 : d.size();
    }

    /** Drops every buffer recorded in the given world. */
    public void removeWorld(W world) {
        // Steps from that world are dropped for every owner, and any stack left empty is removed
        // after.
        steps.values().forEach(d -> d.removeIf(s -> s.world().equals(world)));
        steps.values().removeIf(Collection::isEmpty);
    }

    public void clear() {
        steps.clear();
    }
}
