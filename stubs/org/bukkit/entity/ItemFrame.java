// Stand-in for the Paper API: an item frame holding one item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

/**
 * setFacingDirection ignores force and always succeeds, where Paper can refuse a facing the frame
 * cannot hang on.
 */
public class ItemFrame extends Hanging {
    private BlockFace facing = BlockFace.SOUTH;
    private ItemStack item;

    public ItemFrame(Location location) {
        super(location);
    }

    public boolean setFacingDirection(BlockFace face, boolean force) {
        this.facing = face;
        return true;
    }

    public BlockFace getFacing() {
        return facing;
    }

    public void setItem(ItemStack item, boolean playSound) {
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
