package net.evlaria.bridge.paste;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compact store of displaced block states. Each touched 16³ section keeps a small palette of
 * previous states plus parallel position/state index arrays, appended in recording order and
 * {@linkplain #seal() sealed} before replay.
 *
 * @param <T> the block-state representation ({@code BlockData} on Paper)
 */
public final class UndoBuffer<T> {

    /** Cursor scratch entry: previous state of one block. */
    public static final class Entry<T> {
        public int x;
        public int y;
        public int z;
        public T state;
    }

    private static final class Section<T> {
        final int cx;
        final int cy;
        final int cz;
        final List<T> palette = new ArrayList<>();
        Map<T, Integer> lookup = new HashMap<>();
        short[] positions = new short[64];
        short[] states = new short[64];
        int count;

        Section(int cx, int cy, int cz) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
        }

        void add(int local, T state) {
            Integer id = lookup.get(state);
            if (id == null) {
                id = palette.size();
                palette.add(state);
                lookup.put(state, id);
            }
            if (count == positions.length) {
                // Capacity stops at 4096, the number of positions in one 16³ section. A section
                // recorded more than 4096 times would overflow; PasteTask visits each position
                // once.
                int cap = Math.min(4096, positions.length * 2);
                positions = Arrays.copyOf(positions, cap);
                states = Arrays.copyOf(states, cap);
            }
            positions[count] = (short) local;
            // Narrowing to short limits each section palette to 65536 states, which is read back
            // with & 0xFFFF.
            states[count] = (short) id.intValue();
            count++;
        }

        void seal() {
            // After sealing, add would fail on the null lookup; record guards against this with
            // the sealed flag.
            lookup = null; // trim: only the arrays survive
            positions = Arrays.copyOf(positions, count);
            states = Arrays.copyOf(states, count);
        }
    }

    private final Map<Long, Section<T>> sections = new LinkedHashMap<>();
    private Section<T> last;
    private long lastKey = Long.MIN_VALUE;
    private int size;
    private boolean sealed;

    // packs section coordinates: 22 bits x | 22 bits z | 20 bits y
    static long key(int cx, int cy, int cz) {
        // Masking wraps the coordinates, so sections 2^22 apart on x or z (2^20 on y) would share
        // a key.
        return (long) (cx & 0x3FFFFF) << 42 | (long) (cz & 0x3FFFFF) << 20 | (cy & 0xFFFFF);
    }

    /**
     * Records {@code previous}, the state about to be overwritten at ({@code x}, {@code y},
     * {@code z}). Consecutive calls in the same section skip the map lookup.
     */
    public void record(int x, int y, int z, T previous) {
        if (sealed) {
            throw new IllegalStateException("undo buffer is sealed");
        }
        // An arithmetic shift, so negative coordinates fall into the correct section; for example
        // x = -1 gives cx = -1 and local x 15.
        int cx = x >> 4;
        int cy = y >> 4;
        int cz = z >> 4;
        long k = key(cx, cy, cz);
        Section<T> s = last;
        if (k != lastKey || s == null) {
            s = sections.computeIfAbsent(k, kk -> new Section<>(cx, cy, cz));
            last = s;
            lastKey = k;
        }
        // Local index is y*256 + z*16 + x; for example local (3, 2, 1) gives 2*256 + 1*16 + 3 =
        // 531.
        s.add((y & 15) << 8 | (z & 15) << 4 | (x & 15), previous);
        size++;
    }

    /** Finishes recording; further records throw. Idempotent. */
    public void seal() {
        if (sealed) {
            return;
        }
        sealed = true;
        sections.values().forEach(Section::seal);
        last = null;
    }

    public int size() {
        return size;
    }

    public int sectionCount() {
        return sections.size();
    }

    /** Rough memory estimate in bytes. */
    public long approxBytes() {
        long b = 0;
        for (Section<T> s : sections.values()) {
            b += 64 + 2 * s.positions.length + 2 * s.states.length;
        }
        return b;
    }

    /** Distinct chunk columns touched, each as {@code {cx, cz}}. */
    public List<long[]> chunkColumns() {
        Map<Long, long[]> cols = new LinkedHashMap<>();
        for (Section<T> s : sections.values()) {
            // The key packs cx into the high 32 bits and cz into the low 32 bits, so sections
            // stacked in y share one column.
            cols.putIfAbsent(((long) s.cx) << 32 | (s.cz & 0xffffffffL), new long[] {s.cx, s.cz});
        }
        return new ArrayList<>(cols.values());
    }

    /**
     * The cursor reads positions and states up to count; UndoTask seals the buffer first.
     */
    public Cursor<T> cursor() {
        return new Cursor<>(sections.values().iterator());
    }

    /** Replay iterator: section by section, insertion order inside each. */
    public static final class Cursor<T> {
        private final Iterator<Section<T>> it;
        private final Entry<T> entry = new Entry<>();
        private Section<T> current;
        private int i;

        Cursor(Iterator<Section<T>> it) {
            this.it = it;
        }

        /** Next entry, or {@code null} when exhausted. Reuses one {@link Entry} instance. */
        public Entry<T> next() {
            while (current == null || i >= current.count) {
                if (!it.hasNext()) {
                    return null;
                }
                current = it.next();
                i = 0;
            }
            // The mask undoes sign extension of the stored short.
            int local = current.positions[i] & 0xFFFF;
            entry.x = (current.cx << 4) | (local & 15);
            entry.z = (current.cz << 4) | ((local >> 4) & 15);
            entry.y = (current.cy << 4) | (local >> 8);
            entry.state = current.palette.get(current.states[i] & 0xFFFF);
            i++;
            return entry;
        }
    }
}
