/*
 * Loads YAML text and checks that BridgeConfig.from pulls each value into its range and uses
 * DEFAULTS for every missing key.
 */
package net.evlaria.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class BridgeConfigTest {

    @Test
    void valuesArePulledToTheirBoundsAndMissingKeysTakeDefaults() throws Exception {
        YamlConfiguration high = new YamlConfiguration();
        high.loadFromString("paste: {budget-ms: 100, max-size: {x: 5000, y: 5000, z: 5000}, max-blocks-default: 0}\n"
                + "undo: {max-steps: 99}\nstatue: {max-displays: 2000000, default-scale: 17}\nmaps: {max-maps: 2000}");
        // Every value is clamped to its upper bound: budget-ms 100 to 45, sizes 5000 to 4096, 4064
        // and 4096, undo steps 99 to 50, max-maps 2000 to 1024, while max-blocks-default 0 is
        // raised to 1.
        assertEquals(new BridgeConfig(45, 4096, 4064, 4096, 1L, 50, 1_000_000, 16, 1024), BridgeConfig.from(high));
        YamlConfiguration low = new YamlConfiguration();
        low.loadFromString("paste: {budget-ms: 0, max-size: {x: 0, y: -1, z: 0}}\nundo: {max-steps: -1}\n"
                + "statue: {max-displays: 0, default-scale: 0}\nmaps: {max-maps: 0}");
        // max-blocks-default is absent here and falls back to 200000; the other values rise to
        // their lowest bounds, where undo steps may be 0.
        assertEquals(new BridgeConfig(1, 1, 1, 1, 200_000L, 0, 1, 1, 1), BridgeConfig.from(low));
        assertEquals(BridgeConfig.DEFAULTS, BridgeConfig.from(new YamlConfiguration()));
    }
}
