// Stand-in for Bukkit's EntityExplodeEvent: an entity explodes; the blocks left in the list are destroyed.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event implements Cancellable {

    private final Entity entity;
    private final List<Block> blocks;
    private boolean cancel;

    /**
     * Unlike Bukkit's, this takes no location or yield and extends Event, not EntityEvent.
     */
    public EntityExplodeEvent(Entity what, List<Block> blocks) {
        this.entity = what;
        this.blocks = blocks;
    }

    public Entity getEntity() {
        return entity;
    }

    public List<Block> blockList() {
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
