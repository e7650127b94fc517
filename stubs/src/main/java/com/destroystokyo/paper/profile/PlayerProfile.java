// Stand-in for Paper's API: PlayerProfile, a player's id, name and properties such as a head's textures.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

public interface PlayerProfile {

    UUID getId();

    String getName();

    Set<ProfileProperty> getProperties();

    /**
     * Replaces any property with the same name.
     */
    void setProperty(ProfileProperty property);
}
