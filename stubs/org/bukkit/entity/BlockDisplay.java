// Stand-in for the Paper API: an entity that shows one block state, transformed.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.Transformation;

/**
 * getBlock and getTransformation give null until set, unlike Paper, whose display starts with air
 * and an identity transformation.
 */
public class BlockDisplay extends Entity {
    private BlockData block;
    private Transformation transformation;
    private float displayWidth;
    private float displayHeight;
    private int interpolationDelay;
    private int interpolationDuration;

    public BlockDisplay(Location location) {
        super(location);
    }

    public BlockData getBlock() {
        return block;
    }

    public void setBlock(BlockData block) {
        this.block = block;
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setDisplayWidth(float width) {
        this.displayWidth = width;
    }

    public void setDisplayHeight(float height) {
        this.displayHeight = height;
    }

    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    public void setInterpolationDuration(int ticks) {
        this.interpolationDuration = ticks;
    }
}
