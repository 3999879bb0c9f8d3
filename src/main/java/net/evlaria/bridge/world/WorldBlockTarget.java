package net.evlaria.bridge.world;

import net.evlaria.bridge.paste.BlockTarget;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * {@link BlockTarget} over a live world. Writes skip physics, so a paste does not set off
 * neighbour updates block by block. Main thread only.
 */
public final class WorldBlockTarget implements BlockTarget<BlockData> {

    private final World world;

    public WorldBlockTarget(final World world) {
        this.world = world;
    }

    @Override
    public BlockData get(final int x, final int y, final int z) {
        return this.world.getBlockAt(x, y, z).getBlockData();
    }

    @Override
    public void set(final int x, final int y, final int z, final BlockData state) {
        // The false here is what turns physics off for this write.
        this.world.getBlockAt(x, y, z).setBlockData(state, false);
    }
}
