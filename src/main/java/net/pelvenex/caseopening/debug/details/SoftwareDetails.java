/*
 * Collects server, Java, OS and plugin details for the debug paste, with the amount chosen by a
 * debug level. The level thresholds are cumulative: 1 adds server software, version and worlds; 2
 * adds Java properties; 3 adds JVM arguments and OS properties; 4 adds the plugin list. Any field
 * whose level is not reached keeps its placeholder text. For example, level 2 fills the server and
 * Java lines, while the OS, start command and plugin lines still read "debug level too low".
 */
package net.pelvenex.caseopening.debug.details;

import java.lang.management.ManagementFactory;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;

public class SoftwareDetails {

    private final String serverMode;
    private String startCommand = "debug level too low";

    private String osName = "debug level too low";
    private String osVersion = "debug level too low";
    private String osArchitecture = "debug level too low";

    private String javaVersion = "debug level too low";
    private String javaVendor = "debug level too low";
    private String javaRuntime = "debug level too low";

    private String serverSoftware = "debug level too low";
    private String serverVersion = "debug level too low";
    private String serverWorlds = "debug level too low";

    private String loadedPluginsAmount = "debug level too low";
    private String loadedPlugins = "debug level too low";

    public SoftwareDetails(int debugLevel) {
        // The online mode is read regardless of level, so even level 0 or a negative level reports
        // it.
        this.serverMode = Bukkit.getOnlineMode() ? "Online" : "Offline";

        if(debugLevel >= 1) {
            this.serverSoftware = Bukkit.getName();
            this.serverVersion = Bukkit.getBukkitVersion() + " / " + Bukkit.getVersion();
            // Names are joined like "world + world_nether". An empty world list gives an empty
            // string.
            this.serverWorlds = Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.joining(" + "));
        }

        if(debugLevel >= 2) {
            this.javaVersion = System.getProperty("java.version");
            this.javaVendor = System.getProperty("java.vendor");
            this.javaRuntime = System.getProperty("java.runtime.name") + " " + System.getProperty("java.runtime.version");
        }

        if(debugLevel >= 3) {
            // getInputArguments lists JVM options only, not the main class or program arguments.
            // Its list form prints like "[-Xmx2G, -Xms1G]".
            this.startCommand = String.valueOf(ManagementFactory.getRuntimeMXBean().getInputArguments());
            this.osName = System.getProperty("os.name");
            this.osVersion = System.getProperty("os.version");
            this.osArchitecture = System.getProperty("os.arch");
        }

        if(debugLevel >= 4) {
            initPlugins();
        }
    }

    public String getFormattedDetails() {
        // The two leading newlines separate this block from the version line placed before it in
        // the upload body. Lines print in the order written here.
        return "\n\n=== Software Details ===\n\n" +
                "Server Mode: " + serverMode + "\n" +
                "Server Software: " + serverSoftware + "\n" +
                "Server Version: " + serverVersion + "\n" +
                "Server Worlds: " + serverWorlds + "\n" +
                "Java Version: " + javaVersion + "\n" +
                "Java Vendor: " + javaVendor + "\n" +
                "Java Runtime: " + javaRuntime + "\n" +
                "OS-Name: " + osName + "\n" +
                "OS-Version: " + osVersion + "\n" +
                "OS-Architecture: " + osArchitecture + "\n" +
                "Start Command: " + startCommand + "\n" +
                "Loaded Plugins (amount): " + loadedPluginsAmount + "\n" +
                "Loaded Plugins: " + loadedPlugins + "\n";
    }

    private void initPlugins() {
        final Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        this.loadedPluginsAmount = String.valueOf(plugins.length);

        // Each plugin adds "Name (version), ", and the trailing separator is cut afterwards.
        StringBuilder pluginNamesBuilder = new StringBuilder();
        for (Plugin plugin : plugins) {
            pluginNamesBuilder.append(plugin.getName())
                    .append(" (").append(plugin.getDescription().getVersion()).append("), ");
        }

        // With no plugins the builder stays empty and nothing is cut. For example, plugins A 1.0
        // and B 2.0 give "A (1.0), B (2.0)".
        if (pluginNamesBuilder.length() > 2) {
            pluginNamesBuilder.setLength(pluginNamesBuilder.length() - 2);
        }

        this.loadedPlugins = pluginNamesBuilder.toString();
    }
}
