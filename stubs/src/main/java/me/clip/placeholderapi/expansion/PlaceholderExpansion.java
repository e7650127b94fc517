// Stand-in for PlaceholderAPI's PlaceholderExpansion: answers %<identifier>_<params>% placeholders.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.plugins.PlaceholderApiStandIn;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public String getName() {
        return getIdentifier();
    }

    /** Null leaves the placeholder as it is. */
    public String onRequest(final OfflinePlayer player, final String params) {
        return null;
    }

    public boolean register() {
        return ((PlaceholderApiStandIn) Bukkit.getPluginManager().getPlugin("PlaceholderAPI")).register(this);
    }
}
