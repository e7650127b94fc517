// Stand-in for Bukkit's BlockPistonExtendEvent.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public class BlockPistonExtendEvent extends BlockPistonEvent {

    /**
     * Bukkit's also takes a BlockFace direction.
     */
    public BlockPistonExtendEvent(Block piston, List<Block> blocks) {
        super(piston, blocks);
    }
}
