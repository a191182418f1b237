// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;
import org.bukkit.util.Transformation;

/**
 * Setters only store their values, readable solely through toString; Paper's BlockDisplay also has
 * getters.
 */
public class BlockDisplay extends Entity {
    private BlockData block;
    private Transformation transformation;
    private int interpolationDelay;
    private int interpolationDuration;

    public void setBlock(BlockData block) {
        this.block = block;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    public void setInterpolationDuration(int ticks) {
        this.interpolationDuration = ticks;
    }

    @Override
    public String toString() {
        return super.toString() + " block " + block + " translation " + transformation.translation()
                + " interpolation " + interpolationDelay + "+" + interpolationDuration;
    }
}
