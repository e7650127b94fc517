// Stand-in for Paper's PlayerAttemptPickupItemEvent: cancelled, the item stays on the ground.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerAttemptPickupItemEvent extends PlayerEvent implements Cancellable {

    private final Item item;
    private boolean cancel;

    /**
     * Paper's also takes the remaining amount, which this stub does not keep.
     */
    public PlayerAttemptPickupItemEvent(Player player, Item item) {
        super(player);
        this.item = item;
    }

    public Item getItem() {
        return item;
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
