/*
 * Holds the Bedrock form settings as static fields, which stay unset until init fills them from
 * one YAML configuration. Each call to init replaces every field. Button lists come straight from
 * getList. Case images are built by loadCaseImages into a map keyed by the section's child names.
 * Titles and texts are kept as written, with placeholders such as {case_name} left in place for
 * later replacement.
 */
package net.pelvenex.caseopening.configs.values;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvenex.caseopening.configs.objects.BedrockFormButton;
import net.pelvenex.caseopening.debug.Debug;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.geysermc.cumulus.util.FormImage;

public class BedrockAddonConfigValues {

    public static boolean ENABLED;

    public static String MAIN_MENU_TITLE;
    public static List<BedrockFormButton> MAIN_MENU_BUTTONS;
    public static Map<String, CaseImage> MAIN_MENU_CASE_IMAGES;

    public static String CASE_PREVIEW_MENU_TITLE;
    public static List<BedrockFormButton> CASE_PREVIEW_MENU_BUTTONS;
    public static Map<String, CaseImage> CASE_PREVIEW_MENU_CASE_IMAGES;

    public static String CASE_BUY_MENU_TITLE;
    public static List<BedrockFormButton> CASE_BUY_MENU_BUTTONS;

    public static String CONFIRM_CASE_BUY_MENU_TITLE;
    public static String CONFIRM_CASE_BUY_MENU_CONTENT;
    public static String CONFIRM_CASE_BUY_MENU_CONFIRM_BUTTON_NAME;
    public static String CONFIRM_CASE_BUY_MENU_DECLINE_BUTTON_NAME;

    /**
     * The three button lists are read without a default value, unlike every other key here.
     */
    public static void init(YamlConfiguration yamlConfiguration) {
        ENABLED = yamlConfiguration.getBoolean("enabled", false);

        MAIN_MENU_TITLE = yamlConfiguration.getString("main-menu.title", "CaseOpening");
        // The cast does not check the element type; each element is whatever the YAML deserializer
        // produced.
        MAIN_MENU_BUTTONS = (List<BedrockFormButton>) yamlConfiguration.getList("main-menu.buttons");
        MAIN_MENU_CASE_IMAGES = loadCaseImages(yamlConfiguration.getConfigurationSection("main-menu.case-images"));

        CASE_PREVIEW_MENU_TITLE = yamlConfiguration.getString("case-preview-menu.title", "CaseOpening » View contents");
        CASE_PREVIEW_MENU_BUTTONS = (List<BedrockFormButton>) yamlConfiguration.getList("case-preview-menu.buttons");
        CASE_PREVIEW_MENU_CASE_IMAGES = loadCaseImages(yamlConfiguration.getConfigurationSection("case-preview-menu.case-images"));

        CASE_BUY_MENU_TITLE = yamlConfiguration.getString("case-buy-menu.title", "CaseOpening");
        CASE_BUY_MENU_BUTTONS = (List<BedrockFormButton>) yamlConfiguration.getList("case-buy-menu.buttons");

        CONFIRM_CASE_BUY_MENU_TITLE = yamlConfiguration.getString("confirm-case-buy-menu.title", "Buy {case_name}");
        CONFIRM_CASE_BUY_MENU_CONTENT = yamlConfiguration.getString("confirm-case-buy-menu.content", "Do you want to buy the {case_name} for {price_amount} {price_currency}?");
        CONFIRM_CASE_BUY_MENU_CONFIRM_BUTTON_NAME = yamlConfiguration.getString("confirm-case-buy-menu.confirm-button-name", "Yes");
        CONFIRM_CASE_BUY_MENU_DECLINE_BUTTON_NAME = yamlConfiguration.getString("confirm-case-buy-menu.decline-button-name", "No");
    }

    /**
     * Reads each direct child of the section into a CaseImage stored under that child's key; for
     * example, case-images.gold with a type and a value becomes the entry "gold". A null section
     * gives an empty map. A child missing its type or value is skipped without a warning.
     */
    private static Map<String, CaseImage> loadCaseImages(ConfigurationSection section) {
        Map<String, CaseImage> map = new HashMap<>();

        if (section == null) {
            return map;
        }

        for (String key : section.getKeys(false)) {
            String typeName = section.getString(key + ".type");
            String value = section.getString(key + ".value");

            if (typeName == null || value == null) {
                continue;
            }

            // Warum gibt es kein FILE im FormImage.Type enum? :(
            try {
                // Only the lowercase "file" is swapped for "path" before upper-casing, so "file"
                // becomes PATH and "url" becomes URL. A name outside the enum makes valueOf throw;
                // the error is logged and that case gets no image.
                FormImage.Type type = FormImage.Type.valueOf(typeName.replace("file", "path").toUpperCase());
                map.put(key, new CaseImage(type, value));
            } catch (IllegalArgumentException exception) {
                Debug.warn("(Bedrock-Addon) '" + typeName.replace("file", "path") + "' is not a valid type of an image");
            }
        }

        return map;
    }

    /**
     * Pairs a parsed image type with the value that type refers to.
     */
    public record CaseImage(FormImage.Type imageType, String imageValue) {}
}
