// Stand-in for Bukkit's API: ItemFlag, the parts of an item's tooltip that can be hidden.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
