// Stand-in for the Paper API: a short list of common blocks, plus the filled map item.
package org.bukkit;

import java.util.List;

import org.bukkit.block.data.BlockData;

/**
 * Holds only twenty constants, so valueOf on any other block name throws, though Paper defines
 * those materials.
 */
public enum Material {
    AIR(false), CAVE_AIR(false), VOID_AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), SAND(true),
    COBBLESTONE(true), BRICKS(true), OAK_PLANKS(true), OAK_LOG(true), OAK_STAIRS(true), OAK_SLAB(true),
    OAK_DOOR(false), GLASS(true), GLASS_PANE(true), WHITE_WOOL(true), TORCH(false), WATER(false), FILLED_MAP(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isBlock() {
        return this != FILLED_MAP;
    }

    public BlockData createBlockData() {
        return new BlockData(this, List.of());
    }
}
