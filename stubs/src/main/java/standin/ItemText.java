// Stand-in host helper: renders an item the way the stand-in server prints an inventory slot.
package standin;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemText {

    private ItemText() {
    }

    /**
     * {@code <MATERIAL> x<amount> "<name>" | <lore line> | ...}, with " (glowing)" when the item has an
     * enchantment; name and lore as plain text.
     */
    public static String describe(ItemStack item) {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return text.toString();
        }
        if (meta.hasDisplayName()) {
            text.append(" \"").append(plain.serialize(meta.displayName())).append('"');
        }
        List<Component> lore = meta.lore();
        if (lore != null) {
            lore.forEach(line -> text.append(" | ").append(plain.serialize(line)));
        }
        if (meta.hasEnchants()) {
            text.append(" (glowing)");
        }
        return text.toString();
    }
}
