/*
 * Holds one button of a Bedrock form menu, read from a config map: its sort priority, label,
 * action string, optional image and optional permission. All values are fixed when the object is
 * built. The image fields are filled only when image.enabled is true and stay null otherwise.
 */
package net.pelvenex.caseopening.configs.objects;

import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

@SerializableAs("bedrockbutton")
public class BedrockFormButton implements ConfigurationSerializable {

    private final int priority;
    private final String name;
    private final String action;
    private final boolean withImage;

    private String imageTypeName;
    private String imageValue;

    private final String casePermission;

    /**
     * Missing keys fall back to defaults: priority 0, name and action both the text "null", no
     * image and no permission. The casts take the stored values as already having the matching
     * types.
     */
    public BedrockFormButton(Map<String, Object> map) {
        priority = (int) map.getOrDefault("priority", 0);
        name = (String) map.getOrDefault("name", "null");
        action = (String) map.getOrDefault("action", "null");
        withImage = (boolean) map.getOrDefault("image.enabled", false);

        if (withImage) {
            imageTypeName = (String) map.getOrDefault("image.type", "FILE");
            imageValue = (String) map.getOrDefault("image.value", "chest.png");
        }

        casePermission = (String) map.getOrDefault("required-permission", null);
    }

    public int getPriority() {
        return priority;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public boolean isWithoutImage() {
        return !withImage;
    }

    public String getImageTypeName() {
        return imageTypeName;
    }

    public String getImageValue() {
        return imageValue;
    }

    /**
     * A null permission means no permission is needed, so every player passes.
     */
    public boolean hasRequiredPermission(Player p) {
        return casePermission == null || p.hasPermission(casePermission);
    }

    @Override
    public @NotNull Map<String, Object> serialize() {
        return Map.of();
    }
}
