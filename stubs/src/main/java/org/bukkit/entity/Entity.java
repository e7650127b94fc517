// Stand-in for Bukkit's Entity: something that exists in a world until removed.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    Location getLocation();

    World getWorld();

    void remove();

    void customName(Component customName);

    void setCustomNameVisible(boolean flag);

    void setGravity(boolean gravity);
}
