// Stand-in for Bukkit's Player: an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    void playSound(Location location, String sound, float volume, float pitch);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    /** The block the player looks at, or null for air. */
    Block getTargetBlockExact(int maxDistance);
}
