// Stand-in for Bukkit's Inventory: slots of copied items, an owner and a title.
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = firstEmpty();
            if (free < 0) {
                left.put(i, items[i]);
            } else {
                // Each item takes a whole empty slot; unlike Bukkit, nothing merges into matching
                // stacks or splits at the maximum stack size.
                setItem(free, items[i]);
            }
        }
        return left;
    }

    private int firstEmpty() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The filled slots, one line each: "<slot>: <item>". */
    void printSlots(StandInServer server) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                server.print(slot + ": " + ItemText.describe(slots[slot]));
            }
        }
    }
}
