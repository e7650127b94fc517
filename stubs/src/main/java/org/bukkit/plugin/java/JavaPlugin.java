// Stand-in for Bukkit's JavaPlugin: knows its description and logger from construction on.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInPluginManager;
import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {

    private final PluginDescriptionFile description;
    private final Logger logger;

    /** Only the server's plugin loader constructs plugins: it hands over the description being loaded. */
    protected JavaPlugin() {
        this.description = StandInPluginManager.PENDING_DESCRIPTION.get();
        if (description == null) {
            throw new IllegalStateException("JavaPlugin must be loaded by the server's plugin loader");
        }
        this.logger = StandInServer.get().createLogger("[" + description.getName() + "] ");
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
