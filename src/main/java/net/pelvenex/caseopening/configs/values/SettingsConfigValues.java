/*
 * Reads the plugin's settings YAML into public static fields that the rest of the plugin reads
 * directly, so init must run before any field is used; until then each holds the Java default
 * (false, 0 or null). init first takes the legacy serializer from the plugin instance. It then
 * reads each section with a fallback default and passes display texts through the private helpers,
 * which turn "&" codes into MiniMessage text. Last, it builds the alternative reward map and hands
 * the same configuration to TextFormatUtil.init. Calling init again overwrites every field with
 * freshly read values, and the reward map is a new instance each time.
 */
package net.pelvenex.caseopening.configs.values;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.utils.messages.TextFormatUtil;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class SettingsConfigValues {

  /**
   * Shared by the parse helpers and the AlternativeCaseReward constructor. It is assigned at the
   * start of init, and converting any text containing "&" codes before that throws a
   * NullPointerException.
   */
  private static LegacyComponentSerializer legacyComponentSerializer;

  // debug
  public static boolean DEBUG_ENABLED;
  public static int DEBUG_LEVEL;
  public static boolean DEBUG_WITH_CONFIGS;
  public static String DEBUG_PASTE_URL;

  // update-notifications
  public static boolean UPDATE_NOTIFICATIONS_ENABLED;
  public static String UPDATE_NOTIFICATIONS_PERMISSION;

  // gems
  public static String GEMS_NAME_SINGULAR;
  public static String GEMS_NAME_PLURAL;

  // commands.caseopening
  public static boolean COMMAND_CASEOPENING_ENABLED;
  /**
   * getStringList gives an empty list when the key is missing, so no default aliases exist for
   * this command; the same holds for the other NAMES lists.
   */
  public static List<String> COMMAND_CASEOPENING_NAMES;
  public static String COMMAND_CASEOPENING_FALLBACK_PREFIX;
  public static String COMMAND_CASEOPENING_DESCRIPTION;
  public static String COMMAND_CASEOPENING_USAGE;
  public static String COMMAND_CASEOPENING_PERMISSION;

  // commands.cases
  public static boolean COMMAND_CASE_ENABLED;
  public static List<String> COMMAND_CASE_NAMES;
  public static String COMMAND_CASE_FALLBACK_PREFIX;
  public static String COMMAND_CASE_DESCRIPTION;
  public static String COMMAND_CASE_USAGE;
  public static String COMMAND_CASE_PERMISSION;

  // commands.gems
  public static boolean COMMAND_GEMS_ENABLED;
  public static List<String> COMMAND_GEMS_NAMES;
  public static String COMMAND_GEMS_FALLBACK_PREFIX;
  public static String COMMAND_GEMS_DESCRIPTION;
  public static String COMMAND_GEMS_USAGE;
  public static String COMMAND_GEMS_ADMIN_PERMISSION;
  public static String COMMAND_GEMS_PLAYER_PERMISSION;

  // commands.statistics
  public static boolean COMMAND_STATISTICS_ENABLED;
  public static List<String> COMMAND_STATISTICS_NAMES;
  public static String COMMAND_STATISTICS_FALLBACK_PREFIX;
  public static String COMMAND_STATISTICS_DESCRIPTION;
  public static String COMMAND_STATISTICS_USAGE;
  public static String COMMAND_STATISTICS_PERMISSION;

  // case-opening
  public static int CASE_OPENING_NEEDED_FREE_SLOTS;

  // case-preview
  public static boolean CASE_PREVIEW_HIDE_NOT_AVAILABLE_REWARDS;

  // case-blocks
  public static int CASE_BLOCKS_PARTICLE_TICK_INTERVAL;
  public static boolean CASE_BLOCKS_MOBILE_ENABLED;
  /**
   * Upper-cased at load, so "chest" is stored as "CHEST"; the block material below is stored
   * exactly as written.
   */
  public static String CASE_BLOCKS_MOBILE_ITEM_MATERIAL;
  public static boolean CASE_BLOCKS_MOBILE_ITEM_GLOWING;
  /**
   * Always MiniMessage text after init, because parseItemName converts any legacy "&" formatting.
   */
  public static String CASE_BLOCKS_MOBILE_ITEM_DISPLAY_NAME;
  public static List<String> CASE_BLOCKS_MOBILE_ITEM_LORE;
  public static String CASE_BLOCKS_MOBILE_BLOCK_MATERIAL;
  public static List<String> CASE_BLOCKS_MOBILE_BLOCK_HOLOGRAM;

  // alternative-case-rewards
  public static Map<String, AlternativeCaseReward> ALTERNATIVE_CASE_REWARDS;

  // directly-buy-case
  public static boolean DIRECTLY_BUY_CASE_ENABLED;
  public static boolean DIRECTLY_BUY_CASE_WITH_CONFIRM_MENU;

  // proxy-wide-reward-broadcast
  public static boolean PROXY_WIDE_REWARD_BROADCAST_ENABLED;

  // placeholder-api
  public static int PLACEHOLDER_API_CACHE_DURATION;

  public static void init(YamlConfiguration settingsConfig) {
    // This has to come before any parse helper or AlternativeCaseReward call below, and it needs
    // CaseOpeningPlugin.getInstance() to already return the running plugin.
    legacyComponentSerializer = CaseOpeningPlugin.getInstance().getLegacyComponentSerializer();

    DEBUG_ENABLED = settingsConfig.getBoolean("debug.enabled", false);
    DEBUG_LEVEL = settingsConfig.getInt("debug.level", 1);
    DEBUG_WITH_CONFIGS = settingsConfig.getBoolean("debug.with-configs", false);
    DEBUG_PASTE_URL = settingsConfig.getString("debug.paste-url", "https://api.pastes.dev/post");

    UPDATE_NOTIFICATIONS_ENABLED = settingsConfig.getBoolean("update-notifications.enabled", true);
    UPDATE_NOTIFICATIONS_PERMISSION = settingsConfig.getString("update-notifications.permission", "caseopening.admin.updates");

    GEMS_NAME_SINGULAR = settingsConfig.getString("gems.name.singular", "gem");
    GEMS_NAME_PLURAL = settingsConfig.getString("gems.name.plural", "gems");

    // commands.caseopening
    COMMAND_CASEOPENING_ENABLED = settingsConfig.getBoolean("commands.caseopening.enabled", true);
    COMMAND_CASEOPENING_NAMES = settingsConfig.getStringList("commands.caseopening.names");
    COMMAND_CASEOPENING_FALLBACK_PREFIX = settingsConfig.getString("commands.caseopening.fallback-prefix", "caseopening");
    COMMAND_CASEOPENING_DESCRIPTION = settingsConfig.getString("commands.caseopening.description", "Manage the CaseOpening plugin");
    COMMAND_CASEOPENING_USAGE = settingsConfig.getString("commands.caseopening.usage", "/caseopening [debug / base64]");
    COMMAND_CASEOPENING_PERMISSION = settingsConfig.getString("commands.caseopening.permission", "caseopening.admin");

    // commands.cases
    COMMAND_CASE_ENABLED = settingsConfig.getBoolean("commands.cases.enabled", true);
    COMMAND_CASE_NAMES = settingsConfig.getStringList("commands.cases.names");
    COMMAND_CASE_FALLBACK_PREFIX = settingsConfig.getString("commands.cases.fallback-prefix", "caseopening");
    COMMAND_CASE_DESCRIPTION = settingsConfig.getString("commands.cases.description", "Manage the cases or the case blocks");
    COMMAND_CASE_USAGE = settingsConfig.getString("commands.cases.usage", "/case <help / create / delete / add-reward / add-block / remove-block / give-mobile>");
    COMMAND_CASE_PERMISSION = settingsConfig.getString("commands.cases.permission", "caseopening.admin.cases");

    // commands.gems
    COMMAND_GEMS_ENABLED = settingsConfig.getBoolean("commands.gems.enabled", true);
    COMMAND_GEMS_NAMES = settingsConfig.getStringList("commands.gems.names");
    COMMAND_GEMS_FALLBACK_PREFIX = settingsConfig.getString("commands.gems.fallback-prefix", "caseopening");
    COMMAND_GEMS_DESCRIPTION = settingsConfig.getString("commands.gems.description", "Check how many gems you have or manage another player's gems");
    COMMAND_GEMS_USAGE = settingsConfig.getString("commands.gems.usage", "/gems [set / add / remove]");
    COMMAND_GEMS_ADMIN_PERMISSION = settingsConfig.getString("commands.gems.permission.admin", "caseopening.admin.gems");
    COMMAND_GEMS_PLAYER_PERMISSION = settingsConfig.getString("commands.gems.permission.player", "caseopening.player.gems");

    // commands.statistics
    COMMAND_STATISTICS_ENABLED = settingsConfig.getBoolean("commands.statistics.enabled", true);
    COMMAND_STATISTICS_NAMES = settingsConfig.getStringList("commands.statistics.names");
    COMMAND_STATISTICS_FALLBACK_PREFIX = settingsConfig.getString("commands.statistics.fallback-prefix", "caseopening");
    COMMAND_STATISTICS_DESCRIPTION = settingsConfig.getString("commands.statistics.description", "Check out the statistics regarding the case opening of other players or the server");
    COMMAND_STATISTICS_USAGE = settingsConfig.getString("commands.statistics.usage", "/statistics [PLAYER]");
    COMMAND_STATISTICS_PERMISSION = settingsConfig.getString("commands.statistics.permission", "caseopening.admin.statistics");

    // case-blocks
    CASE_BLOCKS_PARTICLE_TICK_INTERVAL = settingsConfig.getInt("case-blocks.particle-tick-interval", 10);
    CASE_BLOCKS_MOBILE_ENABLED = settingsConfig.getBoolean("case-blocks.mobile.enabled", false);
    // getString with a default returns that default only when the path is absent, so the value
    // reaching toUpperCase comes from the file or is "CHEST".
    CASE_BLOCKS_MOBILE_ITEM_MATERIAL = settingsConfig.getString("case-blocks.mobile.item.material", "CHEST").toUpperCase();
    CASE_BLOCKS_MOBILE_ITEM_GLOWING = settingsConfig.getBoolean("case-blocks.mobile.item.glowing", true);
    // For example, "&eMobile CaseOpening" is stored as MiniMessage text with a yellow tag, while
    // the MiniMessage default passes through unchanged.
    CASE_BLOCKS_MOBILE_ITEM_DISPLAY_NAME = parseItemName(settingsConfig.getString("case-blocks.mobile.item.display-name", "<yellow>Mobile CaseOpening</yellow>"));
    // A missing key yields an empty lore list; each line is converted on its own and keeps its
    // position.
    CASE_BLOCKS_MOBILE_ITEM_LORE = parseList(settingsConfig.getStringList("case-blocks.mobile.item.lore"));
    // Not upper-cased, unlike the item material, so a lower-case value reaches its readers as
    // written.
    CASE_BLOCKS_MOBILE_BLOCK_MATERIAL = settingsConfig.getString("case-blocks.mobile.block.material", "BARRIER");
    CASE_BLOCKS_MOBILE_BLOCK_HOLOGRAM = parseList(settingsConfig.getStringList("case-blocks.mobile.block.hologram"));

    // case-opening
    CASE_OPENING_NEEDED_FREE_SLOTS = settingsConfig.getInt("case-opening.needed-free-slots", 3);

    // case-preview
    CASE_PREVIEW_HIDE_NOT_AVAILABLE_REWARDS = settingsConfig.getBoolean("case-preview.hide-not-available-rewards", true);

    // alternative-case-rewards
    ALTERNATIVE_CASE_REWARDS = new HashMap<>();
    // When the section is missing, the map stays empty rather than null, so readers can look up
    // any case id without a null check.
    ConfigurationSection alternativeRewardsSection = settingsConfig.getConfigurationSection("alternative-case-rewards");
    if (alternativeRewardsSection != null) {
      // getKeys(false) returns only the direct children, so each case id is one entry and its
      // type, value and message are read by dotted path.
      for (String caseId: alternativeRewardsSection.getKeys(false)) {
        String type = alternativeRewardsSection.getString(caseId + ".type");
        String value = alternativeRewardsSection.getString(caseId + ".value");
        String message = alternativeRewardsSection.getString(caseId + ".message");

        // An entry missing any of the three is skipped with no message, which also keeps a null
        // message away from the record constructor, where matching it throws.
        if (type == null || value == null || message == null) {
          continue;
        }

        ALTERNATIVE_CASE_REWARDS.put(caseId, new AlternativeCaseReward(type, value, message));
      }
    }

    // directly-buy-case
    DIRECTLY_BUY_CASE_ENABLED = settingsConfig.getBoolean("directly-buy-case.enabled", false);
    DIRECTLY_BUY_CASE_WITH_CONFIRM_MENU = settingsConfig.getBoolean("directly-buy-case.with-confirm-menu", true);

    // proxy-wide-reward-broadcast
    PROXY_WIDE_REWARD_BROADCAST_ENABLED = settingsConfig.getBoolean("proxy-wide-reward-broadcast.enabled", false);

    // placeholder-api
    PLACEHOLDER_API_CACHE_DURATION = settingsConfig.getInt("placeholder-api.cache-duration", 10000);

    // Runs after every field above has been set, with the same configuration object.
    TextFormatUtil.init(settingsConfig);
  }

  /**
   * A legacy "&" code marks the text as legacy formatting, and that text is converted to
   * MiniMessage. Other text passes through unchanged, so callers only ever get MiniMessage text. A
   * MiniMessage string that merely contains a literal "&" is used as written.
   */
  private static String parseItemName(String rawName) {
    return TextFormatUtil.containsLegacyCodes(rawName)
        ? MiniMessage.miniMessage().serialize(legacyComponentSerializer.deserialize(rawName))
        : rawName;
  }

  /**
   * Applies the same per-line conversion as parseItemName; Stream.toList returns an unmodifiable
   * list, so callers cannot add lines to the stored lore or hologram.
   */
  private static List<String> parseList(List<String> rawLore) {
    return rawLore
        .stream()
        .map(line -> TextFormatUtil.containsLegacyCodes(line)
            ? MiniMessage.miniMessage().serialize(legacyComponentSerializer.deserialize(line))
            : line)
        .toList();
  }

  /**
   * Only message is converted; type and value stay exactly as read, so message() always yields
   * MiniMessage text while the other two keep their raw form.
   */
  public record AlternativeCaseReward(String type, String value, String message) {
    public AlternativeCaseReward(String type, String value, String message) {
      this.type = type;
      this.value = value;
      // message must not be null, since matching null throws.
      this.message = TextFormatUtil.containsLegacyCodes(message)
          ? MiniMessage.miniMessage().serialize(legacyComponentSerializer.deserialize(message))
          : message;
    }
  }
}
