/*
 * Checks that StatueRegistry keeps the statues last put, the removed ids and the id counter across
 * a write and a fresh load.
 */
package net.evlaria.bridge.statue;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.evlaria.bridge.statue.StatueRegistry.Statue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatueRegistryTest {
    @TempDir Path dir;

    /** Statues, removed ids and the id counter survive a write and load; a missing file is empty, a bad one fails. */
    @Test void writeAndLoadAgain() throws Exception {
        File f = dir.resolve("statues.yml").toFile();
        StatueRegistry r = new StatueRegistry(f);
        r.load();
        assertTrue(r.all().isEmpty());
        // The name holds a colon and quotes, which the saved YAML must keep intact.
        Statue a = new Statue(r.newId(), "CUBE12", "A: \"b\"", "world", -5, 64, 7, 4, 33.3f, 3, 2, 1, 26);
        r.put(a);
        r.put(a.withRotation(0).withDisplays(0));
        r.put(new Statue(r.newId(), "CUBE12", "c", "world", 0, 0, 0, 2, 0, 1, 1, 1, 1));
        // Putting a again under the same id replaces the rotated copy, so a comes back unchanged.
        r.put(a);
        r.remove("s2");
        r.write(r.serialize());
        StatueRegistry back = new StatueRegistry(f);
        back.load();
        assertEquals(List.of(a), List.copyOf(back.all()));
        assertTrue(back.isRemoved("s2") && !back.isRemoved("s1"));
        // Two ids were handed out before the write, so the loaded counter gives s3, not the
        // removed s2.
        assertEquals("s3", back.newId());
        Files.writeString(f.toPath(), "statues: [");
        assertThrows(IOException.class, back::load);
    }
}
