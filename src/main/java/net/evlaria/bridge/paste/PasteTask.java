package net.evlaria.bridge.paste;

import java.util.List;
import java.util.function.LongSupplier;

import net.evlaria.bridge.payload.BlockGrid;
import net.evlaria.bridge.task.BudgetedTask;

/**
 * Budgeted placement of a decoded build: walks the volume in its canonical order, skips
 * payload air unless replacing air is allowed, skips identical states without a world write,
 * and records the displaced state for undo in the same pass.
 *
 * @param <T> the block-state representation ({@code BlockData} on Paper)
 */
public class PasteTask<T> extends BudgetedTask {

    /**
     * Consecutive skipped air blocks (replace off) allowed inside one step before
     * returning control to the budget check.
     */
    static final int SKIP_CHUNK = 4096;

    private final BlockGrid grid;
    private final List<T> palette;
    private final boolean[] air;
    private final boolean replaceAir;
    private final int ox;
    private final int oy;
    private final int oz;
    private final BlockTarget<T> target;
    private final UndoBuffer<T> undo;

    private int cursor;
    private long placed;
    private long unchanged;

    /**
     * @param palette must have the same length as {@code grid.palette()}
     * @param ox      world x of the payload's minimum corner (oy, oz likewise)
     * @param undo    receives the displaced state of every changed block
     */
    public PasteTask(BlockGrid grid, List<T> palette, boolean replaceAir, int ox, int oy, int oz,
                     BlockTarget<T> target, UndoBuffer<T> undo, LongSupplier nanoClock) {
        super(nanoClock);
        // Palette indices from the grid index into this list directly, so a shorter list would
        // throw during the paste.
        if (palette.size() != grid.palette().size()) {
            throw new IllegalArgumentException("palette size mismatch");
        }
        this.grid = grid;
        this.palette = List.copyOf(palette);
        this.air = grid.airMask();
        this.replaceAir = replaceAir;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.target = target;
        this.undo = undo;
    }

    @Override
    protected boolean step() {
        int volume = grid.volume();
        int skipped = 0;
        // Each step writes at most one block, while runs of skipped air are capped at SKIP_CHUNK
        // per step so the budget check still runs on a mostly-air build.
        while (cursor < volume) {
            int i = cursor++;
            int p = grid.paletteIndex(i);
            if (air[p] && !replaceAir) {
                if (++skipped >= SKIP_CHUNK) {
                    return true; // cursor already advanced
                }
                continue;
            }
            int x = ox + grid.x(i);
            int y = oy + grid.y(i);
            int z = oz + grid.z(i);
            T state = palette.get(p);
            T previous = target.get(x, y, z);
            // An unchanged block is counted but not recorded for undo, so undo restores only
            // blocks this paste changed.
            if (state.equals(previous)) {
                unchanged++; // same state already there: no world write
                return true;
            }
            // The previous state is recorded before the write, so a failing set still leaves an
            // undo entry.
            undo.record(x, y, z, previous);
            target.set(x, y, z, state);
            placed++;
            return true;
        }
        return false;
    }

    @Override
    public double progress() {
        int volume = grid.volume();
        // An empty volume counts as finished, avoiding a division by zero.
        return volume == 0 ? 1.0 : (double) cursor / volume;
    }

    /** Blocks actually changed in the world (no-op writes excluded) — the undo-step size. */
    public long placed() {
        return placed;
    }

    /** Blocks whose target already held the requested state: no world write performed. */
    public long unchanged() {
        return unchanged;
    }

    /** The displaced-state log accumulated so far. */
    public UndoBuffer<T> undo() {
        return undo;
    }
}
