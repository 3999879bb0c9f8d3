// Stand-in for the Paper API: a block state, equal when material and properties are equal.
package org.bukkit.block.data;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.bukkit.Material;

/**
 * Keeps only the properties given, with no defaults filled in, so a bare name and the same state
 * spelled out compare unequal, unlike Paper.
 */
public final class BlockData {
    private final Material material;
    private final String asString;

    public BlockData(Material material, List<String> properties) {
        this.material = material;
        String name = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        this.asString = properties.isEmpty() ? name : name + new TreeSet<>(properties).toString()
                .replace(", ", ",");
    }

    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        return asString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData b && b.asString.equals(asString);
    }

    @Override
    public int hashCode() {
        return asString.hashCode();
    }

    @Override
    public String toString() {
        return asString;
    }
}
