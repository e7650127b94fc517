// Stand-in for Bukkit's ArmorStand: keeps the flags the plugin sets on hologram lines.
package standin;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

public final class StandInArmorStand extends StandInEntity implements ArmorStand {

    private boolean visible = true;
    private boolean marker;
    private boolean small;
    private boolean removeWhenFarAway = true;

    StandInArmorStand(StandInServer server, Location location) {
        super(server, "ARMOR_STAND", location);
    }

    @Override
    List<String> flags() {
        List<String> flags = super.flags();
        if (!visible) {
            flags.add("invisible");
        }
        if (marker) {
            flags.add("marker");
        }
        if (small) {
            flags.add("small");
        }
        if (!removeWhenFarAway) {
            flags.add("persistent");
        }
        return flags;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Only recorded for the flag list; in Bukkit a marker armor stand also has a near-zero hitbox.
     */
    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public void setSmall(boolean small) {
        this.small = small;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
        this.removeWhenFarAway = remove;
    }
}
