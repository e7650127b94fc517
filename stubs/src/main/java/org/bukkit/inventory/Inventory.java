// Stand-in for Bukkit's Inventory: numbered slots holding items.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    /** Null for an empty slot. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Puts each item into the first free slot; returns those that found none, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    InventoryHolder getHolder();
}
