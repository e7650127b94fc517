// Stand-in for Bukkit's InventoryView: the top inventory a player has open above their own.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Raw slots: the top inventory's first, then the player's 27 storage slots (9 to 35), then the hotbar (0 to 8). */
public record StandInView(HumanEntity player, StandInInventory top, StandInPlayerInventory bottom) implements InventoryView {

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        return rawSlot < 0 || rawSlot >= top.getSize() + 36 ? null : rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int bottomSlot = rawSlot - top.getSize();
        return bottomSlot < 27 ? bottomSlot + 9 : bottomSlot - 27;
    }
}
