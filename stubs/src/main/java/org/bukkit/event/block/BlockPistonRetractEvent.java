// Stand-in for Bukkit's BlockPistonRetractEvent.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public class BlockPistonRetractEvent extends BlockPistonEvent {

    /**
     * Bukkit's also takes a BlockFace direction.
     */
    public BlockPistonRetractEvent(Block piston, List<Block> blocks) {
        super(piston, blocks);
    }
}
