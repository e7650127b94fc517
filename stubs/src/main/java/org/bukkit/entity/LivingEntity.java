// Stand-in for Bukkit's LivingEntity.
package org.bukkit.entity;

public interface LivingEntity extends Entity {

    void setRemoveWhenFarAway(boolean remove);
}
