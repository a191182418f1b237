// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class WallSign extends BlockData {
    private BlockFace facing = BlockFace.NORTH;

    public WallSign(Material material) {
        super(material);
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }

    @Override
    public String toString() {
        return super.toString() + "[facing=" + facing + "]";
    }
}
