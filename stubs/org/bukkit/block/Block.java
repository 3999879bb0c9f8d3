// Stand-in for the Paper API: one block position of a world.
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockData getBlockData() {
        return world.blockData(x, y, z);
    }

    /** The stand-in world has no physics; the flag is accepted and ignored. */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }

    public boolean isEmpty() {
        return getBlockData().getMaterial().isAir();
    }

    public boolean isSolid() {
        return getBlockData().getMaterial().isSolid();
    }
}
