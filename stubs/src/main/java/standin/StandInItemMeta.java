// Stand-in for Paper's implementation of ItemMeta: the meta fields kept in memory, written to and read from JSON.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInItemMeta implements ItemMeta {

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> itemFlags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private StandInPersistentData persistentData = new StandInPersistentData();

    /**
     * An empty meta of the kind the material takes: player heads get a SkullMeta.
     */
    public static StandInItemMeta forType(Material type) {
        // Bukkit gives special metas to many more materials, such as BookMeta for written books,
        // and null for AIR; here every other material gets a plain meta.
        return type == Material.PLAYER_HEAD ? new StandInSkullMeta() : new StandInItemMeta();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The ignoreLevelRestriction argument is ignored and any level is stored, whereas Bukkit
        // stores nothing and returns false for a level outside the enchantment's range unless that
        // flag is set.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        this.itemFlags.addAll(List.of(itemFlags));
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.itemFlags = itemFlags.clone();
            copy.persistentData = persistentData.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static String itemToJson(ItemStack item, StandInItemMeta meta) {
        JsonObject json = new JsonObject();
        json.addProperty("type", item.getType().name());
        json.addProperty("amount", item.getAmount());
        if (meta != null) {
            json.add("meta", meta.toJson());
        }
        return json.toString();
    }

    public static ItemStack itemFromJson(String text) {
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        Material type = Material.valueOf(json.get("type").getAsString());
        ItemStack item = new ItemStack(type, json.get("amount").getAsInt());
        if (json.has("meta")) {
            StandInItemMeta meta = forType(type);
            meta.read(json.getAsJsonObject("meta"));
            item.setItemMeta(meta);
        }
        return item;
    }

    JsonObject toJson() {
        GsonComponentSerializer gson = GsonComponentSerializer.gson();
        JsonObject json = new JsonObject();
        if (displayName != null) {
            json.add("name", gson.serializeToTree(displayName));
        }
        if (lore != null) {
            JsonArray lines = new JsonArray();
            lore.forEach(line -> lines.add(gson.serializeToTree(line)));
            json.add("lore", lines);
        }
        JsonObject enchantments = new JsonObject();
        enchants.forEach((enchantment, level) -> enchantments.addProperty(enchantment.getKey().toString(), level));
        json.add("enchants", enchantments);
        JsonArray flags = new JsonArray();
        itemFlags.forEach(flag -> flags.add(flag.name()));
        json.add("flags", flags);
        if (customModelData != null) {
            json.addProperty("custom-model-data", customModelData);
        }
        json.add("persistent-data", persistentData.toJson());
        return json;
    }

    void read(JsonObject json) {
        GsonComponentSerializer gson = GsonComponentSerializer.gson();
        if (json.has("name")) {
            displayName = gson.deserializeFromTree(json.get("name"));
        }
        if (json.has("lore")) {
            List<Component> lines = new ArrayList<>();
            json.getAsJsonArray("lore").forEach(line -> lines.add(gson.deserializeFromTree(line)));
            lore(lines);
        }
        json.getAsJsonObject("enchants").entrySet().forEach(entry ->
                enchants.put(Objects.requireNonNull(Enchantment.getByKey(NamespacedKey.fromString(entry.getKey())), entry.getKey()), entry.getValue().getAsInt()));
        for (JsonElement flag : json.getAsJsonArray("flags")) {
            itemFlags.add(ItemFlag.valueOf(flag.getAsString()));
        }
        if (json.has("custom-model-data")) {
            customModelData = json.get("custom-model-data").getAsInt();
        }
        persistentData = StandInPersistentData.fromJson(json.getAsJsonObject("persistent-data"));
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof StandInItemMeta other
                && Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && enchants.equals(other.enchants) && itemFlags.equals(other.itemFlags)
                && Objects.equals(customModelData, other.customModelData) && persistentData.equals(other.persistentData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, itemFlags, customModelData, persistentData);
    }
}
