// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block: changing it changes the world only on update. */
public class BlockState {
    final Block block;
    final BlockData data;

    BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data.clone();
    }

    public static BlockState of(Block block, BlockData data) {
        return data.getMaterial().name().endsWith("_SIGN") ? new Sign(block, data) : new BlockState(block, data);
    }

    public Material getType() {
        return data.getMaterial();
    }

    public BlockState copy() {
        return new BlockState(block, data);
    }

    public boolean update(boolean force, boolean applyPhysics) {
        block.world().put(block, copy());
        return true;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
