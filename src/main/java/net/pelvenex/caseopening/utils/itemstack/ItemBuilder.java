/*
 * Builds and edits item stacks through chained setters that change one held meta object and return
 * the builder. Setter edits reach the stack when build writes the meta back with setItemMeta, and
 * setPlayerHeadData also writes it at once. The item-stack constructor wraps the given stack
 * itself, so building changes that stack in place. copy builds first and then clones, giving a
 * separate builder that carries every edit so far. getGlassById uses the builder to make
 * blank-named filler panes.
 */
package net.pelvenex.caseopening.utils.itemstack;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.List;
import java.util.UUID;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public class ItemBuilder {
    public final ItemStack itemStack;
    /**
     * Fetched once in the constructor; every setter edits this same object, so edits add up until
     * build writes them.
     */
    private final ItemMeta itemMeta;

    public ItemBuilder(Material material, int amount) {
        this.itemStack = new ItemStack(material, amount);
        this.itemMeta = itemStack.getItemMeta();
    }

    public ItemBuilder(ItemStack itemStack) {
        this.itemStack = itemStack;
        itemMeta = itemStack.getItemMeta();
    }

    public ItemBuilder setDisplayName(Component displayName) {
        itemMeta.displayName(displayName);
        return this;
    }

    public ItemBuilder setLore(List<Component> lore) {
        itemMeta.lore(lore);
        return this;
    }

    /**
     * Adds Mending level 1, ignoring level limits, and hides enchantments so that only the glint
     * shows.
     */
    public ItemBuilder setGlowing() {
        itemMeta.addEnchant(Enchantment.MENDING, 1, true);
        itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        return this;
    }

    public ItemBuilder setPlayerHeadData(String textureValue) {
        // Only player heads take a texture; a blank value or the text "null" in any case leaves
        // the item unchanged.
        if (!itemStack.getType().equals(Material.PLAYER_HEAD) || textureValue.equalsIgnoreCase("null") || textureValue.isBlank()) {
            return this;
        }
        // Each call makes a profile with a fresh random UUID that carries only the textures
        // property.
        PlayerProfile customPlayerProfile = Bukkit.createProfile(UUID.randomUUID());
        customPlayerProfile.setProperty(new ProfileProperty("textures", textureValue));
        // The cast relies on the type check above, since a player head's meta is SkullMeta;
        // skullMeta is the same object as itemMeta.
        SkullMeta skullMeta = (SkullMeta) itemMeta;
        skullMeta.setPlayerProfile(customPlayerProfile);

        itemStack.setItemMeta(skullMeta);
        return this;
    }

    public ItemBuilder setCustomModelData(int data) {
        itemMeta.setCustomModelData(data);
        return this;
    }

    public ItemBuilder setSecret(String secret) {
        if (secret == null || secret.equalsIgnoreCase("null") || secret.isBlank()) {
            return this;
        }
        // Stored as a string under the plugin's one namespaced key, so a later call replaces the
        // earlier secret.
        itemMeta.getPersistentDataContainer().set(CaseOpeningPlugin.getInstance().getNamespacedKey(), PersistentDataType.STRING, secret);
        return this;
    }

    /**
     * build runs first so pending edits are on the stack before cloning; this builder's own stack
     * is updated as a side effect, and edits to the new builder touch only the clone.
     */
    public ItemBuilder copy() {
        return new ItemBuilder(build().clone());
    }

    /**
     * Returns the held stack itself, so calling build again after more setters changes a stack
     * already handed out.
     */
    public ItemStack build() {
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * Returns a glass pane with a blank name in the color matching the given id
     *
     * @param id color id from 0 to 15; any other id gives a plain glass pane
     * @return a glass pane item with a blank name
     */
    public static ItemStack getGlassById(int id) {
        // Cases differ only in material, and each pane is named with a single space; for example,
        // 7 gives a gray pane and 16 or -1 a plain one.
        return switch (id) {
            case 0 -> new ItemBuilder(Material.WHITE_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 1 -> new ItemBuilder(Material.ORANGE_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 2 ->
                    new ItemBuilder(Material.MAGENTA_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 3 ->
                    new ItemBuilder(Material.LIGHT_BLUE_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 4 ->
                    new ItemBuilder(Material.YELLOW_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 5 ->
                    new ItemBuilder(Material.LIME_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 6 ->
                    new ItemBuilder(Material.PINK_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 7 ->
                    new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 8 ->
                    new ItemBuilder(Material.LIGHT_GRAY_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 9 ->
                    new ItemBuilder(Material.CYAN_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 10 ->
                    new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 11 ->
                    new ItemBuilder(Material.BLUE_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 12 ->
                    new ItemBuilder(Material.BROWN_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 13 ->
                    new ItemBuilder(Material.GREEN_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 14 ->
                    new ItemBuilder(Material.RED_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            case 15 ->
                    new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
            default -> new ItemBuilder(Material.GLASS_PANE, 1).setDisplayName(Component.text(" ")).build();
        };
    }
}
