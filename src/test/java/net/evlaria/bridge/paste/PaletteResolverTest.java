package net.evlaria.bridge.paste;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class PaletteResolverTest {
    /** Entries that throw or give null fall back in place and are listed as unknown. */
    @Test
    void unknownEntriesFallBack() {
        // "bad" appears twice and is listed twice: unknown keeps duplicates in palette order.
        var r = PaletteResolver.resolve(List.of("a", "bad", "nul", "bad"), s -> switch (s) {
            case "bad" -> throw new IllegalArgumentException();
            case "nul" -> null;
            default -> s.toUpperCase();
        }, "F");
        assertEquals(List.of("A", "F", "F", "F"), r.states());
        assertEquals(List.of("bad", "nul", "bad"), r.unknown());
    }
}
