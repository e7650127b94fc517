// Stand-in for Paper's implementation of SkullMeta: an item meta that also keeps a head's profile.
package standin;

import java.util.Objects;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    private StandInProfile profile;

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile == null ? null : profile.copy();
    }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        if (profile == null) {
            this.profile = null;
            return;
        }
        this.profile = new StandInProfile(profile.getId(), profile.getName());
        profile.getProperties().forEach(this.profile::setProperty);
    }

    @Override
    public StandInSkullMeta clone() {
        StandInSkullMeta copy = (StandInSkullMeta) super.clone();
        copy.profile = profile == null ? null : profile.copy();
        return copy;
    }

    /**
     * This stub stores the profile as JSON with its id, name and signed properties, while Paper's
     * skull meta serializes through Bukkit's ConfigurationSerializable map.
     */
    @Override
    JsonObject toJson() {
        JsonObject json = super.toJson();
        if (profile != null) {
            JsonObject profileJson = new JsonObject();
            profileJson.addProperty("id", profile.getId() == null ? null : profile.getId().toString());
            profileJson.addProperty("name", profile.getName());
            JsonArray properties = new JsonArray();
            for (ProfileProperty property : profile.getProperties()) {
                JsonObject propertyJson = new JsonObject();
                propertyJson.addProperty("name", property.getName());
                propertyJson.addProperty("value", property.getValue());
                propertyJson.addProperty("signature", property.getSignature());
                properties.add(propertyJson);
            }
            profileJson.add("properties", properties);
            json.add("profile", profileJson);
        }
        return json;
    }

    @Override
    void read(JsonObject json) {
        super.read(json);
        if (json.has("profile")) {
            JsonObject profileJson = json.getAsJsonObject("profile");
            profile = new StandInProfile(
                    profileJson.get("id").isJsonNull() ? null : UUID.fromString(profileJson.get("id").getAsString()),
                    profileJson.get("name").isJsonNull() ? null : profileJson.get("name").getAsString());
            profileJson.getAsJsonArray("properties").forEach(element -> {
                JsonObject property = element.getAsJsonObject();
                profile.setProperty(new ProfileProperty(property.get("name").getAsString(), property.get("value").getAsString(),
                        property.get("signature").isJsonNull() ? null : property.get("signature").getAsString()));
            });
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(profile, ((StandInSkullMeta) o).profile);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(profile);
    }
}
