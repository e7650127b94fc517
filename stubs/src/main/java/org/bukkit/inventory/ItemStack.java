// Stand-in for Bukkit's API: ItemStack, a material and amount with a private copy of its meta.
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.ItemText;
import standin.StandInItemMeta;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * A copy of the meta (changes reach the item only through setItemMeta), or null for air.
     */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : StandInItemMeta.forType(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).clone();
        // This always returns true here, whereas Bukkit returns false when the meta does not fit
        // the material.
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(StandInItemMeta.forType(type));
    }

    /**
     * The custom name, or else the material's translated name.
     */
    public Component displayName() {
        // Paper's displayName wraps the name in square brackets with a hover that shows the item;
        // this stub returns the bare name.
        if (meta != null && meta.hasDisplayName()) {
            return meta.displayName();
        }
        return Component.translatable((type.isBlock() ? "block.minecraft." : "item.minecraft.") + type.name().toLowerCase());
    }

    public List<Component> lore() {
        return meta == null ? null : meta.lore();
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(effectiveMeta(), other.effectiveMeta());
    }

    private StandInItemMeta effectiveMeta() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, effectiveMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Material, amount and all of the meta as UTF-8 JSON; deserializeBytes reads it back.
     */
    public byte[] serializeAsBytes() {
        // This writes JSON text, while Paper writes compressed binary item data, so bytes from one
        // do not load in the other.
        return StandInItemMeta.itemToJson(this, effectiveMeta()).getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return StandInItemMeta.itemFromJson(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "ItemStack{" + ItemText.describe(this) + "}";
    }
}
