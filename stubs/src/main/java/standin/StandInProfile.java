// Stand-in for Paper's implementation of PlayerProfile: an id, a name and properties by name.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

public class StandInProfile implements PlayerProfile {

    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        // Returns a copy, so adding to or removing from it leaves the profile unchanged, unlike
        // Paper, whose property set is a live view.
        return new LinkedHashSet<>(properties.values());
    }

    @Override
    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    public StandInProfile copy() {
        StandInProfile copy = new StandInProfile(id, name);
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInProfile other && Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && properties.equals(other.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, properties);
    }
}
