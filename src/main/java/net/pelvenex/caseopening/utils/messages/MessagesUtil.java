package net.pelvenex.caseopening.utils.messages;

import java.util.HashMap;
import java.util.Map;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.debug.Debug;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds messages loaded by init in a static map keyed by full dotted path.
 */
public class MessagesUtil {

    private static final Map<String, String> messages = new HashMap<>();

    public static void init(YamlConfiguration messagesConfig) {
        LegacyComponentSerializer legacyComponentSerializer = CaseOpeningPlugin.getInstance().getLegacyComponentSerializer();

        // init only adds entries and never clears the map, so calling it again overwrites matching
        // keys but keeps the rest.
        for (String key : messagesConfig.getKeys(true)) {
            String rawMessage = messagesConfig.getString(key);
            if (rawMessage == null) {
                continue;
            }
            // Messages using legacy '&' codes are converted to MiniMessage format
            messages.put(key, TextFormatUtil.containsLegacyCodes(rawMessage) ? MiniMessage.miniMessage().serialize(legacyComponentSerializer.deserialize(rawMessage)) : rawMessage);
        }
    }

    /**
     * Use this method if you return one or more messages for players
     *
     * @param key          the path to the message in the messages config separated with dots
     * @param placeholders the placeholders that are in the message (e.g. %player%) in a pair like %player%, Alex. If the number of these is not even, an exception will be thrown
     * @return the message with the given placeholders, parsed as MiniMessage
     */
    public static Component getComponent(String key, String... placeholders) {
        String message = messages.get(key);
        if (message == null) {
            Debug.warn("(MessagesUtil) There is no message with the key: " + key);
            return Component.empty();
        }
        // Checked after the lookup, so a missing key returns empty even with an odd placeholder
        // count.
        if (placeholders.length % 2 != 0) {
            throw new IllegalArgumentException("(MessagesUtil) The number of given placeholders is not even (" + placeholders.length + ")");
        }

        // Replacement is plain text in pair order, so a value holding a later placeholder is
        // replaced too: ("%a%","%b%","%b%","x") turns "%a%" into "x". Values are inserted before
        // parsing, so MiniMessage tags in them take effect.
        for (int i = 0; i < placeholders.length; i += 2) {
            String placeholder = placeholders[i];
            String value = placeholders[i + 1];
            message = message.replace(placeholder, value);
        }
        return MiniMessage.miniMessage().deserialize(message);
    }

    /**
     * Returns the stored message string without parsing it
     *
     * @param key the path to the message in the messages config separated with dots
     * @return the stored message, or an empty string if there is none
     */
    public static String getRaw(String key) {
        // Skips placeholders and parsing, and gives "" for a missing key without a warning.
        return messages.getOrDefault(key, "");
    }
}
