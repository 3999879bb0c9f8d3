package net.evlaria.bridge.maps;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.evlaria.bridge.maps.FrameLayout.Slot;
import org.junit.jupiter.api.Test;

class FrameLayoutTest {
    /** Facing {fx, fz, right x, right z}: one block out, columns to the viewer's right, rows down; diagonals refused. */
    @Test void fourFacings() {
        for (int[] c : new int[][] {{0, -1, -1, 0}, {0, 1, 1, 0}, {1, 0, 0, -1}, {-1, 0, 0, 1}}) {
            // Each frame cell is one block out from (10, 64, 20) in the facing direction.
            int x = 10 + c[0], z = 20 + c[1];
            List<Slot> s = FrameLayout.layout(10, 64, 20, c[0], c[1], 2, 2);
            // Row 1 sits one block lower, at y 63.
            assertEquals(List.of(new Slot(x, 64, z, 0, 0), new Slot(x + c[2], 64, z + c[3], 1, 0),
                    new Slot(x, 63, z, 0, 1), new Slot(x + c[2], 63, z + c[3], 1, 1)), s);
            // The wall block behind a slot is one step back against the facing.
            assertArrayEquals(new int[] {10 + c[2], 63, 20 + c[3]}, FrameLayout.wallBehind(s.get(3), c[0], c[1]));
        }
        // A diagonal facing such as (1, 1) is refused.
        assertThrows(IllegalArgumentException.class, () -> FrameLayout.layout(0, 0, 0, 1, 1, 1, 1));
    }
}
