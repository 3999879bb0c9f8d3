package net.evlaria.bridge.paste;

/**
 * Abstraction over "get/set a block state by world coordinates", used by {@link PasteTask}
 * and {@link UndoTask}.
 *
 * @param <T> the block-state representation ({@code BlockData} on Paper)
 */
public interface BlockTarget<T> {

    /**
     * Read by PasteTask before each write so the displaced state can be recorded for undo.
     */
    T get(int x, int y, int z);

    void set(int x, int y, int z, T state);
}
