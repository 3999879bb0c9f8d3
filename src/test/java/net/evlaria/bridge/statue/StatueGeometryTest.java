/*
 * Tests StatueGeometry's helpers: which cells of a grid are visible, the display transformation at
 * 0 and 90 degrees, and angle normalisation.
 */
package net.evlaria.bridge.statue;

import static net.evlaria.bridge.statue.StatueGeometry.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.stream.IntStream;
import net.evlaria.bridge.payload.PayloadDecoder;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class StatueGeometryTest {
    /**
     * Decodes a 4×3×3 grid with air, stone and cave_air at indices 0, 1 and 2, then returns its
     * visible indices.
     */
    static int[] visible(int[] b) throws Exception {
        return visibleIndices(PayloadDecoder.decode("{\"code\":\"GEO123\",\"name\":\"g\",\"size\":[4,3,3],\"palette\":"
                + "[\"minecraft:air\",\"minecraft:stone\",\"minecraft:cave_air\"],\"blocks\":" + Arrays.toString(b) + "}",
                new PayloadDecoder.Limits(9, 9, 9, 1), PayloadDecoder.Part.ALL).grid());
    }

    static int[] except(int a, int b) {
        return IntStream.range(0, 36).filter(i -> i != a && i != b).toArray();
    }

    /** In a solid 4x3x3 only the two inner cells hide; air on any of six sides shows an inner cell. */
    @Test void visibleIndicesAtTheEdgeAndInside() throws Exception {
        // With i = x + 4·(z + 3·y), cells 17 and 18 are (1,1,1) and (2,1,1), the only inner cells;
        // 16, 18, 13, 21, 5 and 29 are the six neighbours of 17.
        int[] b = new int[36];
        Arrays.fill(b, 1);
        assertArrayEquals(except(17, 18), visible(b));
        for (int n : new int[] {16, 18, 13, 21, 5, 29}) {
            // Below 17 the gap is air and above it cave_air, so both count as empty; the emptied
            // cell and 18 are left out, and 17 becomes visible.
            b[n] = n < 17 ? 0 : 2;
            assertArrayEquals(except(n, 18), visible(b), "air at " + n);
            b[n] = 1;
        }
    }

    /** The offset from the centre is scaled; 90 degrees turns it clockwise seen from above. */
    @Test void transformationAt0And90() {
        Transformation t = transformation(0, 2, 3, 3, 4, 0.5f, 0);
        assertTrue(new Vector3f(-0.75f, 1, 0.5f).equals(t.getTranslation(), 1e-6f));
        assertTrue(new Vector3f(0, 0, 1).equals(t.getLeftRotation().transform(new Vector3f(0, 0, 1)), 1e-6f));
        assertEquals(new Vector3f(0.5f), t.getScale());
        // At 90 degrees the offset (x, y, z) becomes (-z, y, x), and +z turns to -x.
        t = transformation(0, 2, 3, 3, 4, 0.5f, 90);
        assertTrue(new Vector3f(-0.5f, 1, -0.75f).equals(t.getTranslation(), 1e-6f));
        assertTrue(new Vector3f(-1, 0, 0).equals(t.getLeftRotation().transform(new Vector3f(0, 0, 1)), 1e-6f));
    }

    /** Into [0, 360), with no negative zero. */
    @Test void normalizing() {
        // A tiny negative angle gives 0, not 360 or -0.
        float[][] cases = {{-90, 270}, {450, 90}, {360, 0}, {-360, 0}, {-0f, 0}, {-1e-6f, 0}, {359.5f, 359.5f}};
        for (float[] c : cases) assertEquals(c[1], normalizeDegrees(c[0]), "" + c[0]);
    }
}
