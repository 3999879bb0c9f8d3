package net.evlaria.bridge;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Parsed view of the plugin's config. Reloading swaps in a fresh instance
 * rather than mutating this one.
 */
public record BridgeConfig(
        int budgetMs,
        int maxSizeX,
        int maxSizeY,
        int maxSizeZ,
        long maxBlocksDefault,
        int undoSteps,
        int maxDisplays,
        int defaultStatueScale,
        int maxMaps) {

    /**
     * Built-in values used for any key missing from config.yml, and the config in effect before
     * the first reload.
     */
    public static final BridgeConfig DEFAULTS =
            new BridgeConfig(8, 512, 384, 512, 200_000L, 3, 20_000, 4, 64);

    /**
     * Every int is clamped into a fixed range, so a bad value is pulled to the nearest bound
     * instead of failing; e.g. budget-ms 100 becomes 45 and 0 becomes 1.
     */
    public static BridgeConfig from(ConfigurationSection s) {
        BridgeConfig d = DEFAULTS;
        return new BridgeConfig(
                clamp(s.getInt("paste.budget-ms", d.budgetMs), 1, 45),
                clamp(s.getInt("paste.max-size.x", d.maxSizeX), 1, 4096),
                clamp(s.getInt("paste.max-size.y", d.maxSizeY), 1, 4064),
                clamp(s.getInt("paste.max-size.z", d.maxSizeZ), 1, 4096),
                Math.max(1L, s.getLong("paste.max-blocks-default", d.maxBlocksDefault)),
                clamp(s.getInt("undo.max-steps", d.undoSteps), 0, 50),
                clamp(s.getInt("statue.max-displays", d.maxDisplays), 1, 1_000_000),
                clamp(s.getInt("statue.default-scale", d.defaultStatueScale), 1, 16),
                clamp(s.getInt("maps.max-maps", d.maxMaps), 1, 1024));
    }

    /** Per-tick paste budget in nanoseconds. */
    public long budgetNanos() {
        // The long factor widens the product; e.g. 8 ms gives 8,000,000 ns.
        return budgetMs * 1_000_000L;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
