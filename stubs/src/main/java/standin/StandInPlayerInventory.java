// Stand-in for Bukkit's PlayerInventory: 36 slots, slot 0 in the main hand.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * The main hand is fixed at slot 0, where Bukkit uses the selected hotbar slot.
 */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    StandInPlayerInventory(InventoryHolder player) {
        super(player, 36, Component.text("Inventory"));
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
