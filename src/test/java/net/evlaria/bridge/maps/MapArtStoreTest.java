/*
 * Exercises MapArtStore on a temporary folder: tiles saved and read back by map id, negative ids
 * included; unreadable tile files named in the error list while the others still load; and the
 * index of map ids kept for each code.
 */
package net.evlaria.bridge.maps;

import static net.evlaria.bridge.maps.MapJobsTest.tile;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapArtStoreTest {
    @TempDir Path dir;

    /** Tiles round-trip; a corrupt or short file is reported by name while the rest load; temp files are skipped. */
    @Test void savesAndLoadsTiles() throws Exception {
        MapArtStore store = new MapArtStore(dir.resolve("maps").toFile());
        List<String> errors = new ArrayList<>();
        // A maps folder that does not exist yet gives no tiles.
        assertTrue(store.loadAll(errors).isEmpty());
        store.saveTile(4, tile(1));
        store.saveTile(-2, tile(2));
        // 7.bin is plain text rather than gzip, 8.bin is gzip holding a single byte, and 5.bin.tmp
        // must be skipped entirely.
        Files.writeString(dir.resolve("maps/7.bin"), "junk");
        Files.writeString(dir.resolve("maps/5.bin.tmp"), "junk");
        try (var out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("maps/8.bin")))) {
            out.write(1);
        }
        Map<Integer, byte[]> all = store.loadAll(errors);
        assertEquals(Set.of(4, -2), all.keySet());
        assertArrayEquals(tile(1), all.get(4));
        assertArrayEquals(tile(2), all.get(-2));
        // Sorted so the assertions do not depend on the order the files are listed in.
        errors.sort(null);
        assertEquals(2, errors.size(), errors::toString);
        assertTrue(errors.get(0).startsWith("7.bin: "));
        // Errors read "file name: message"; 8.bin decompresses to 1 byte instead of 16384.
        assertEquals("8.bin: 8.bin has 1 bytes", errors.get(1));
        // An id that was never saved gives null.
        assertNull(store.loadTile(3));
        assertThrows(IllegalArgumentException.class, () -> store.saveTile(1, new byte[5]));
    }

    /** Making a code again appends a set of ids to its earlier ones; other codes stay apart. */
    @Test void indexAppendsSets() throws Exception {
        MapArtStore store = new MapArtStore(dir.toFile());
        assertEquals(Map.of(), store.index());
        // A second set for MAP123, even with another name and size, is appended after ids 0 and 1.
        store.addToIndex("MAP123", "A", 2, 1, List.of(0, 1));
        store.addToIndex("MAP123", "A", 1, 1, List.of(5));
        store.addToIndex("HUT123", "H", 1, 1, List.of(6));
        assertEquals(Map.of("MAP123", List.of(0, 1, 5), "HUT123", List.of(6)), store.index());
    }

}
