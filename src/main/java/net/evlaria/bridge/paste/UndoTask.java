package net.evlaria.bridge.paste;

import java.util.function.LongSupplier;

import net.evlaria.bridge.task.BudgetedTask;

/**
 * Budgeted replay of an {@link UndoBuffer}: writes every recorded previous state back
 * to the target.
 *
 * @param <T> the block-state representation ({@code BlockData} on Paper)
 */
public class UndoTask<T> extends BudgetedTask {

    private final UndoBuffer.Cursor<T> cursor;
    private final BlockTarget<T> target;
    private final int total;
    private long restored;

    public UndoTask(UndoBuffer<T> buffer, BlockTarget<T> target, LongSupplier nanoClock) {
        super(nanoClock);
        // The buffer is sealed before the cursor is created, so no records can be added while it
        // is being replayed.
        buffer.seal();
        this.cursor = buffer.cursor();
        this.target = target;
        // The total is taken after sealing, so progress measures against the final size.
        this.total = buffer.size();
    }

    @Override
    protected boolean step() {
        // One block is restored per step, in section order, not the reverse of paste order. This
        // is fine because each position holds its state from before the paste.
        UndoBuffer.Entry<T> e = cursor.next();
        if (e == null) {
            return false;
        }
        target.set(e.x, e.y, e.z, e.state);
        restored++;
        return true;
    }

    @Override
    public double progress() {
        return total == 0 ? 1.0 : (double) restored / total;
    }

    /** Blocks restored so far. */
    public long restored() {
        return restored;
    }
}
