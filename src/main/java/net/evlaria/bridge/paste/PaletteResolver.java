package net.evlaria.bridge.paste;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Resolves a payload palette of block-state strings into concrete block states. Unknown
 * entries — names or property values this server does not know — fall back to a
 * caller-supplied equivalent and are reported; one bad palette entry never aborts a paste.
 */
public final class PaletteResolver {

    /**
     * @param states  one resolved state per palette index (fallbacks inline)
     * @param unknown the input strings that could not be resolved
     * @param <T>     the block-state representation
     */
    public record Result<T>(List<T> states, List<String> unknown) {
    }

    private PaletteResolver() {
    }

    /**
     * @param palette  the raw palette strings, index-aligned with the grid
     * @param parser   parses one string into a block state; may throw
     *                 {@link IllegalArgumentException} or return null for an unknown block
     *                 or property ({@code Bukkit::createBlockData} on Paper)
     * @param fallback substituted (per entry) for anything unparsable
     */
    public static <T> Result<T> resolve(List<String> palette, Function<String, T> parser, T fallback) {
        List<T> states = new ArrayList<>(palette.size());
        List<String> unknown = new ArrayList<>();
        for (String name : palette) {
            T state;
            try {
                // An exception or a null result both count as unknown. Other exception types are
                // not caught and escape.
                state = parser.apply(name);
            } catch (IllegalArgumentException e) {
                state = null;
            }
            if (state == null) {
                unknown.add(name);
                state = fallback;
            }
            states.add(state);
        }
        // Unknown names are listed in palette order, and duplicate bad entries appear more than
        // once.
        return new Result<>(List.copyOf(states), List.copyOf(unknown));
    }
}
