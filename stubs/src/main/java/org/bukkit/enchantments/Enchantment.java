// Stand-in for Bukkit's API: Enchantment, the enchantments the plugin puts on items.
package org.bukkit.enchantments;

import java.util.List;

import org.bukkit.NamespacedKey;

public final class Enchantment {

    public static final Enchantment MENDING = new Enchantment("mending");

    private static final List<Enchantment> VALUES = List.of(MENDING);

    private final NamespacedKey key;

    private Enchantment(String name) {
        this.key = NamespacedKey.minecraft(name);
    }

    public NamespacedKey getKey() {
        return key;
    }

    /**
     * Only mending exists here; Bukkit's lookup also finds every other enchantment.
     */
    public static Enchantment getByKey(NamespacedKey key) {
        return VALUES.stream().filter(enchantment -> enchantment.key.equals(key)).findFirst().orElse(null);
    }
}
