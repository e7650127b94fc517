/*
 * Loads the settings of five inventory menus (main, case buy, confirm buy, spin and preview) from
 * their own YAML files into static fields, which stay unset until init runs. parseTitle and
 * parseLore turn titles and lore lines into MiniMessage strings, converting legacy '&' codes and
 * leaving placeholders like {case_name} intact for later replacement. Item lists are taken from
 * each file's "items" key and cast to MenuItem lists. Each MenuItem builds its item template as
 * soon as it is constructed.
 */
package net.pelvenex.caseopening.configs.values;

import java.util.List;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.configs.objects.MenuItem;
import net.pelvenex.caseopening.utils.messages.TextFormatUtil;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;

public class MenuConfigValues {

    public static String MAIN_MENU_TITLE;
    public static int MAIN_MENU_SIZE;
    public static boolean MAIN_MENU_GLASS_ENABLED;
    public static int MAIN_MENU_GLASS_ID;
    public static List<Integer> MAIN_MENU_CASE_SLOTS;
    public static List<String> MAIN_MENU_CASE_ICON_ITEMS_LORE;
    public static List<MenuItem> MAIN_MENU_ITEMS;

    public static String CASE_SPIN_MENU_TITLE;
    public static int CASE_SPIN_MENU_SIZE;
    public static boolean CASE_SPIN_MENU_GLASS_ENABLED;
    public static int CASE_SPIN_MENU_GLASS_ID;
    public static long CASE_SPIN_MENU_SPIN_DURATION_MIN_TICKS;
    public static long CASE_SPIN_MENU_SPIN_DURATION_MAX_TICKS;
    public static String CASE_SPIN_MENU_SOUNDS_WIN;
    public static String CASE_SPIN_MENU_SOUNDS_SPIN;
    public static List<MenuItem> CASE_SPIN_MENU_ITEMS;

    public static String CASE_BUY_MENU_TITLE;
    public static int CASE_BUY_MENU_SIZE;
    public static boolean CASE_BUY_MENU_GLASS_ENABLED;
    public static int CASE_BUY_MENU_GLASS_ID;
    public static List<MenuItem> CASE_BUY_MENU_ITEMS;

    public static String CONFIRM_CASE_BUY_MENU_TITLE;
    public static int CONFIRM_CASE_BUY_MENU_SIZE;
    public static boolean CONFIRM_CASE_BUY_MENU_GLASS_ENABLED;
    public static int CONFIRM_CASE_BUY_MENU_GLASS_ID;
    public static List<MenuItem> CONFIRM_CASE_BUY_MENU_ITEMS;

    public static String CASE_PREVIEW_MENU_TITLE;
    public static int CASE_PREVIEW_MENU_SIZE;
    public static boolean CASE_PREVIEW_MENU_GLASS_ENABLED;
    public static int CASE_PREVIEW_MENU_GLASS_ID;
    public static List<Integer> CASE_PREVIEW_MENU_BLOCKED_SLOTS;
    public static List<String> CASE_PREVIEW_MENU_REWARD_ITEMS_UNLIMITED_LORE;
    public static List<String> CASE_PREVIEW_MENU_REWARD_ITEMS_LIMITED_LORE;
    public static List<MenuItem> CASE_PREVIEW_MENU_ITEMS;

    public static void init(YamlConfiguration mainMenuConfiguration, YamlConfiguration caseBuyMenuConfiguration, YamlConfiguration confirmCaseBuyMenuConfiguration,
                            YamlConfiguration spinMenuConfiguration, YamlConfiguration casePreviewMenuConfiguration) {
        // Fetched once and passed to every title and lore conversion below.
        LegacyComponentSerializer legacyComponentSerializer = CaseOpeningPlugin.getInstance().getLegacyComponentSerializer();

        MAIN_MENU_TITLE = parseTitle(mainMenuConfiguration, "<yellow>CaseOpening</yellow>", legacyComponentSerializer);
        MAIN_MENU_SIZE = mainMenuConfiguration.getInt("size", 54);
        MAIN_MENU_GLASS_ID = mainMenuConfiguration.getInt("glass-id", 7);
        // Only a glass-id of -1 turns glass off. A missing key gives 7, so glass is on; glass-id:
        // -1 makes MAIN_MENU_GLASS_ENABLED false.
        MAIN_MENU_GLASS_ENABLED = MAIN_MENU_GLASS_ID != -1;
        // getIntegerList yields an empty list when the key is missing, so this field is not null
        // after init.
        MAIN_MENU_CASE_SLOTS = mainMenuConfiguration.getIntegerList("case-slots");
        MAIN_MENU_CASE_ICON_ITEMS_LORE = parseLore(mainMenuConfiguration.getStringList("case-icon-items.lore"), legacyComponentSerializer);
        // Cast without checking the elements. No default is given, so the field may be null if the
        // file has no items key.
        MAIN_MENU_ITEMS = (List<MenuItem>) mainMenuConfiguration.getList("items");

        CASE_BUY_MENU_TITLE = parseTitle(caseBuyMenuConfiguration, "<yellow>CaseOpening </yellow><gray>» </gray><yellow>Buy cases</yellow>", legacyComponentSerializer);
        CASE_BUY_MENU_SIZE = caseBuyMenuConfiguration.getInt("size", 54);
        CASE_BUY_MENU_GLASS_ID = caseBuyMenuConfiguration.getInt("glass-id", 7);
        CASE_BUY_MENU_GLASS_ENABLED = CASE_BUY_MENU_GLASS_ID != -1;
        CASE_BUY_MENU_ITEMS = (List<MenuItem>) caseBuyMenuConfiguration.getList("items");

        // The confirm, spin and preview titles keep {case_name} in their defaults, to be replaced
        // later for each case.
        CONFIRM_CASE_BUY_MENU_TITLE = parseTitle(confirmCaseBuyMenuConfiguration, "<yellow>Buy </yellow>{case_name}", legacyComponentSerializer);
        CONFIRM_CASE_BUY_MENU_SIZE = confirmCaseBuyMenuConfiguration.getInt("size", 54);
        CONFIRM_CASE_BUY_MENU_GLASS_ID = confirmCaseBuyMenuConfiguration.getInt("glass-id", 7);
        CONFIRM_CASE_BUY_MENU_GLASS_ENABLED = CONFIRM_CASE_BUY_MENU_GLASS_ID != -1;
        CONFIRM_CASE_BUY_MENU_ITEMS = (List<MenuItem>) confirmCaseBuyMenuConfiguration.getList("items");

        CASE_SPIN_MENU_TITLE = parseTitle(spinMenuConfiguration, "{case_name}", legacyComponentSerializer);
        // The spin menu defaults to 27 slots; the other menus default to 54.
        CASE_SPIN_MENU_SIZE = spinMenuConfiguration.getInt("size", 27);
        CASE_SPIN_MENU_GLASS_ID = spinMenuConfiguration.getInt("glass-id", 7);
        CASE_SPIN_MENU_GLASS_ENABLED = CASE_SPIN_MENU_GLASS_ID != -1;
        // Spin length bounds in server ticks, defaulting to 100 and 200. At the standard 20 ticks
        // per second, that is 5 to 10 seconds.
        CASE_SPIN_MENU_SPIN_DURATION_MIN_TICKS = spinMenuConfiguration.getLong("spin-duration.min-ticks", 100);
        CASE_SPIN_MENU_SPIN_DURATION_MAX_TICKS = spinMenuConfiguration.getLong("spin-duration.max-ticks", 200);
        // Sounds are stored as key strings, such as entity.player.levelup, and are not resolved
        // here.
        CASE_SPIN_MENU_SOUNDS_WIN = spinMenuConfiguration.getString("sounds.win", "entity.player.levelup");
        CASE_SPIN_MENU_SOUNDS_SPIN = spinMenuConfiguration.getString("sounds.spin", "block.wooden_button.click_on");
        CASE_SPIN_MENU_ITEMS = (List<MenuItem>) spinMenuConfiguration.getList("items");

        CASE_PREVIEW_MENU_TITLE = parseTitle(casePreviewMenuConfiguration, "{case_name}", legacyComponentSerializer);
        CASE_PREVIEW_MENU_SIZE = casePreviewMenuConfiguration.getInt("size", 54);
        CASE_PREVIEW_MENU_GLASS_ID = casePreviewMenuConfiguration.getInt("glass-id", 7);
        CASE_PREVIEW_MENU_GLASS_ENABLED = CASE_PREVIEW_MENU_GLASS_ID != -1;
        // Blocked slots are read from the key block-slots through getList with no default, unlike
        // case-slots above, which uses getIntegerList.
        CASE_PREVIEW_MENU_BLOCKED_SLOTS = (List<Integer>) casePreviewMenuConfiguration.getList("block-slots");
        CASE_PREVIEW_MENU_REWARD_ITEMS_UNLIMITED_LORE = parseLore(casePreviewMenuConfiguration.getStringList("reward-items.unlimited-lore"), legacyComponentSerializer);
        CASE_PREVIEW_MENU_REWARD_ITEMS_LIMITED_LORE = parseLore(casePreviewMenuConfiguration.getStringList("reward-items.limited-lore"), legacyComponentSerializer);
        CASE_PREVIEW_MENU_ITEMS = (List<MenuItem>) casePreviewMenuConfiguration.getList("items");
    }

    /**
     * Every menu file keeps its title under the top-level "title" key. Titles with '&' codes
     * are converted to MiniMessage, and others are used as written. Placeholders such as {case_name}
     * are left for later replacement.
     */
    private static String parseTitle(YamlConfiguration configuration, String def, LegacyComponentSerializer legacyComponentSerializer) {
        String rawTitle = configuration.getString("title", def);
        // Example: the title "&eShop" contains legacy codes, so the legacy serializer parses it
        // and it is written back as MiniMessage. "<yellow>Shop</yellow>" has no legacy codes and
        // is returned as is.
        return TextFormatUtil.containsLegacyCodes(rawTitle) ? MiniMessage.miniMessage().serialize(legacyComponentSerializer.deserialize(rawTitle)) : rawTitle;
    }

    /**
     * Converts each line on its own, so one lore list can mix legacy and MiniMessage lines. An
     * empty input gives an empty list, and the result of toList is unmodifiable.
     */
    private static List<String> parseLore(List<String> rawLore, LegacyComponentSerializer legacyComponentSerializer) {
        return rawLore.stream().map(line -> TextFormatUtil.containsLegacyCodes(line) ? MiniMessage.miniMessage().serialize(legacyComponentSerializer.deserialize(line)) : line).toList();
    }
}
