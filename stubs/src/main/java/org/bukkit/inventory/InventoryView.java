// Stand-in for Bukkit's InventoryView: the inventory a player has open above their own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    /** The inventory a raw slot of the view belongs to, or null outside both. */
    Inventory getInventory(int rawSlot);

    /** The index within getInventory(rawSlot) of a raw slot. */
    int convertSlot(int rawSlot);
}
