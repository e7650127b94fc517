// Stand-in for Bukkit's BlockDropItemEvent: the item entities a broken block drops; those left in the list drop.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class BlockDropItemEvent extends BlockEvent implements Cancellable {

    private final List<Item> items;
    private boolean cancel;

    public BlockDropItemEvent(Block block, List<Item> items) {
        super(block);
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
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
