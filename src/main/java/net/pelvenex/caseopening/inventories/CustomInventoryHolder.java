package net.pelvenex.caseopening.inventories;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as one of the plugin's menus. The id names the menu and carries its state
 * (see GUIManager).
 */
public class CustomInventoryHolder implements InventoryHolder {

    private final String id;

    public CustomInventoryHolder(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The menus are made with Bukkit.createInventory and this holder, and the plugin only reads
     * the holder back from the inventory, never the inventory from the holder; so none is kept.
     */
    @Override
    public Inventory getInventory() {
        return null;
    }
}
