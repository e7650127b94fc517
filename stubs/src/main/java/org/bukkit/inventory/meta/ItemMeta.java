// Stand-in for Bukkit's API: ItemMeta, an item's name, lore, enchantments, flags, model data and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    /**
     * A copy of the lore, or null when the item has none.
     */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... itemFlags);

    void setCustomModelData(Integer data);

    ItemMeta clone();
}
