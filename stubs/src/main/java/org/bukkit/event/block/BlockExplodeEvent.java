// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockExplodeEvent extends Event {
    private final List<Block> blocks;

    public BlockExplodeEvent(List<Block> blocks) {
        this.blocks = blocks;
    }

    /** The blocks the explosion destroys; handlers may take some out. */
    public List<Block> blockList() {
        return blocks;
    }
}
