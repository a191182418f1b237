// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class Sign extends BlockState {
    private SignSide front = new SignSide();
    private boolean waxed;

    Sign(Block block, BlockData data) {
        super(block, data);
    }

    /**
     * The side argument is ignored, and every call returns the front.
     */
    public SignSide getSide(Side side) {
        return front;
    }

    public void setWaxed(boolean waxed) {
        this.waxed = waxed;
    }

    @Override
    public Sign copy() {
        Sign copy = new Sign(block, data);
        copy.front = front.copy();
        copy.waxed = waxed;
        return copy;
    }

    @Override
    public String toString() {
        return super.toString() + " text: " + front + (waxed ? " (waxed)" : "");
    }
}
