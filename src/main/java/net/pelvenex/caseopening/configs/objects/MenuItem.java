/*
 * Turns one menu entry from a config map into a reusable item template plus its menu rules: slots,
 * action, permission and visibility flags. The constructor reads every value once and converts
 * legacy '&' text to MiniMessage. It then builds an ItemBuilder that is kept as a template. Each
 * getItemStack call copies that template and fills gem, case and price placeholders into the
 * stored MiniMessage text before parsing it into components, so the template itself never carries
 * player values. serialize hands back the original map.
 */
package net.pelvenex.caseopening.configs.objects;

import java.util.List;
import java.util.Map;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.cases.CaseImpl;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.players.PlayerData;
import net.pelvenex.caseopening.utils.itemstack.ItemBuilder;
import net.pelvenex.caseopening.utils.messages.TextFormatUtil;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

@SerializableAs("menuitem")
public class MenuItem implements ConfigurationSerializable {

    /**
     * Raw config map, kept for the typed lookups during construction and returned unchanged by
     * serialize.
     */
    private final Map<String, Object> map;
    private final LegacyComponentSerializer legacyComponentSerializer;

    private final List<Integer> slots;
    private final String action;
    private final String permission;
    private final boolean onlyAppearAfterFinish;
    private final boolean onlyAppearIfPageExists;
    private final boolean appearInDirectCaseBlocks;

    private final String displayName;
    private final List<String> lore;

    private final ItemBuilder itemBuilder;

    public MenuItem(Map<String, Object> map) {
        this.map = map;

        // Fetched before any text is read, because deserialize uses it for the name and lore
        // below.
        legacyComponentSerializer = CaseOpeningPlugin.getInstance().getLegacyComponentSerializer();

        slots = getSlotsList();
        action = getString("action", "null");
        permission = getString("required-permission", null);
        onlyAppearAfterFinish = getBoolean("only-appear-after-finish", false);
        onlyAppearIfPageExists = getBoolean("only-appear-if-page-exists", true);
        appearInDirectCaseBlocks = getBoolean("appear-in-direct-case-blocks", true);

        // Stored as MiniMessage text rather than components, so placeholders can still be replaced
        // per player later.
        displayName = deserialize(getString("name", "<red>null</red>"));
        lore = getLore().stream().map(this::deserialize).toList();

        // Runs last because it reads displayName, lore and action, which are set above.
        itemBuilder = buildItem();
    }

    public List<Integer> getSlots() {
        return slots;
    }

    public String getAction() {
        return action;
    }

    public boolean hasRequiredPermission(Player p) {
        return permission == null || p.hasPermission(permission);
    }

    public boolean doesOnlyAppearAfterFinish() {
        return onlyAppearAfterFinish;
    }

    public boolean doesOnlyAppearIfPageExists() {
        return onlyAppearIfPageExists;
    }

    public boolean doesAppearInDirectCaseBlocks() {
        return appearInDirectCaseBlocks;
    }

    /**
     * Builds from a copy of the template builder. Placeholders such as {gems_amount} stay as
     * literal text.
     */
    public ItemStack getItemStack() {
        return itemBuilder.copy().build();
    }

    /**
     * Replacement happens on MiniMessage strings before parsing. Gem placeholders use the player's
     * gem balance and are always filled. {case_name}, {price_amount} and {price_currency} are
     * filled only when both crate and price are non-null; otherwise they remain as text. Example:
     * the lore line "Price: {price_amount} {price_currency}" with price 50 gets the formatted
     * amount and unit for 50.
     */
    public ItemStack getItemStack(PlayerData playerData, CaseImpl crate, Integer price) {
        ItemBuilder itemBuilder = this.itemBuilder.copy();

        String gems = TextFormatUtil.getFormattedGems(playerData.getGems());
        String gemsUnit = TextFormatUtil.getGemsUnit(playerData.getGems());

        String displayName = this.displayName
                .replace("{gems_amount}", gems)
                .replace("{gems_currency}", gemsUnit);

        List<String> lore = this.lore.stream()
                .map(line -> line
                        .replace("{gems_amount}", gems)
                        .replace("{gems_currency}", gemsUnit))
                .toList();

        if (crate != null && price != null) {
            displayName = displayName
                    .replace("{case_name}", crate.getDisplayName())
                    .replace("{price_amount}", TextFormatUtil.getFormattedGems(price))
                    .replace("{price_currency}", TextFormatUtil.getGemsUnit(price));

            lore = lore.stream()
                    .map(line -> line
                            .replace("{case_name}", crate.getDisplayName())
                            .replace("{price_amount}", TextFormatUtil.getFormattedGems(price))
                            .replace("{price_currency}", TextFormatUtil.getGemsUnit(price))).toList();
        }

        // Italic is switched off explicitly, since custom item names and lore otherwise render in
        // italics.
        itemBuilder.setDisplayName(MiniMessage.miniMessage().deserialize(displayName).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        itemBuilder.setLore(lore.stream().map(line -> MiniMessage.miniMessage().deserialize(line).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE)).toList());
        return itemBuilder.build();
    }

    public ItemStack getItemStack(PlayerData playerData) {
        return getItemStack(playerData, null, null);
    }

    /**
     * An unknown material name logs a warning and ends early with a bare barrier of count 1, with
     * no name, lore, glow or model data. Names are upper-cased first, so "stone" matches STONE.
     */
    private ItemBuilder buildItem() {
        String materialName = getString("material", "BARRIER").toUpperCase();
        Material material = Material.getMaterial(materialName);
        if (material == null) {
            Debug.warn("(MenuItem) There is no material with the name: " + materialName);
            return new ItemBuilder(Material.BARRIER, 1);
        }

        ItemBuilder itemBuilder = new ItemBuilder(material, getInt("amount", 1));

        if (getBoolean("glowing", false)) {
            itemBuilder.setGlowing();
        }

        itemBuilder.setDisplayName(MiniMessage.miniMessage().deserialize(displayName).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        itemBuilder.setLore(lore.stream().map(line -> MiniMessage.miniMessage().deserialize(line).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE)).toList());
        itemBuilder.setPlayerHeadData(getString("head-texture-value", "null"));
        // The action is attached to the item only when it is not the text "null" in any letter
        // case, so items without an action carry none.
        if (action != null) {
            if (!action.equalsIgnoreCase("null")) {
                itemBuilder.setSecret(action);
            }
        }

        // An absent key or the value -1 leaves custom model data unset.
        Integer customModelData = (Integer) map.get("custom-model-data");
        if (customModelData != null && customModelData != -1) {
            itemBuilder.setCustomModelData(customModelData);
        }

        return itemBuilder;
    }

    /**
     * Text containing '&' codes is read as legacy colour codes and rewritten as MiniMessage text.
     * Other text is passed on unchanged as MiniMessage.
     */
    private String deserialize(String input) {
        return TextFormatUtil.containsLegacyCodes(input) ? MiniMessage.miniMessage().serialize(legacyComponentSerializer.deserialize(input)) : input;
    }

    /**
     * A non-string value, such as a number written without quotes, yields the default.
     */
    private String getString(String key, String def) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : def;
    }

    /**
     * Only Number values count. For example, amount: '3' is read as a String, not a Number, so the
     * result is the default 1.
     */
    private int getInt(String key, int def) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    private boolean getBoolean(String key, boolean def) {
        Object value = map.get(key);
        return value instanceof Boolean ? (boolean) value : def;
    }

    /**
     * A missing or non-list value gives an empty, unmodifiable list.
     */
    @SuppressWarnings("unchecked")
    private List<Integer> getSlotsList() {
        Object value = map.get("slots");
        return value instanceof List ? (List<Integer>) value : List.of();
    }

    @SuppressWarnings("unchecked")
    private List<String> getLore() {
        Object value = map.get("lore");
        return value instanceof List ? (List<String>) value : List.of();
    }

    /**
     * Returns the map the item was built from, so writing the item back keeps exactly the keys
     * that were read, including unknown ones.
     */
    @Override
    public @NotNull Map<String, Object> serialize() {
        return map;
    }
}
