// Stand-in for Bukkit's ArmorStand, which the plugin uses for hologram lines.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {

    void setVisible(boolean visible);

    void setMarker(boolean marker);

    void setSmall(boolean small);
}
