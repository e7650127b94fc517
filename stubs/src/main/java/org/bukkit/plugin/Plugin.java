// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

/**
 * Lacks Bukkit's getServer, isEnabled and getDataFolder.
 */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
