// Stand-in for Bukkit's BlockPistonEvent: a piston moves blocks.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {

    private final List<Block> blocks;
    private boolean cancel;

    /**
     * Takes no direction, unlike Bukkit's constructor, which also takes a BlockFace.
     */
    protected BlockPistonEvent(Block piston, List<Block> blocks) {
        super(piston);
        this.blocks = blocks;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
