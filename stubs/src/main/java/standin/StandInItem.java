// Stand-in for Bukkit's Item: an item stack lying in a world.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Lacks Bukkit's setItemStack and pickup-delay methods.
 */
public final class StandInItem extends StandInEntity implements Item {

    private final ItemStack itemStack;

    StandInItem(StandInServer server, Location location, ItemStack itemStack) {
        super(server, "ITEM", location);
        this.itemStack = itemStack.clone();
    }

    @Override
    String describe() {
        return "ITEM " + ItemText.describe(itemStack);
    }

    @Override
    public ItemStack getItemStack() {
        return itemStack;
    }
}
