// Stand-in for Bukkit's API: SkullMeta, the meta of a player head with its profile.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);
}
