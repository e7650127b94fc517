// Stand-in for Bukkit's PlayerInventory: 36 slots, the main hand being slot 0.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    /** An AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
