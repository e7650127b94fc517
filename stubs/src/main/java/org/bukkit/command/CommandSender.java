// Stand-in for Bukkit's CommandSender: whoever runs a command, an Adventure audience with permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
