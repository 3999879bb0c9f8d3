package net.evlaria.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void importPastesTheBuildThroughTheCommand() throws Exception {
        try (Harness h = new Harness()) {
            h.smallBuild("HUT123");
            h.run("build import HUT123 10 70 10");
            assertTrue(h.last().startsWith("Pasted Build HUT123"), h.last());
            assertEquals("minecraft:oak_planks", h.block(10, 70, 10));
            assertEquals("minecraft:stone", h.block(11, 70, 11));
            assertEquals("minecraft:air", h.block(10, 71, 10));
        }
    }
}
