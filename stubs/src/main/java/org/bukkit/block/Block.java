// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A position in a world; what stands there is kept by the world. */
public record Block(World world, int x, int y, int z) {
    public World getWorld() {
        return world;
    }

    public int getY() {
        return y;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return new Block(world, x + face.x * distance, y + face.y * distance, z + face.z * distance);
    }

    public Material getType() {
        return world.stateAt(this).getType();
    }

    public boolean isLiquid() {
        return getType() == Material.WATER;
    }

    public boolean isReplaceable() {
        return getType().isAir() || isLiquid() || getType() == Material.SHORT_GRASS;
    }

    public BlockState getState() {
        return world.stateAt(this).copy();
    }

    /**
     * applyPhysics is ignored, and no neighbouring block is updated.
     */
    public void setType(Material type, boolean applyPhysics) {
        setBlockData(type.createBlockData(), applyPhysics);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        BlockState.of(this, data).update(true, applyPhysics);
    }

    /** 15 with nothing solid above, else 0. */
    public int getLightFromSky() {
        return world.highest(x, z, false) > y ? 0 : 15;
    }

    /**
     * Only the stub's sky light counts here, while Paper also counts light given off by blocks.
     */
    public int getLightLevel() {
        return getLightFromSky();
    }
}
