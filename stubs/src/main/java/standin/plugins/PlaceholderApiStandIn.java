// Stand-in for the PlaceholderAPI plugin: keeps the registered expansions and answers /papi parse.
package standin.plugins;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiStandIn extends JavaPlugin {

    /** %<identifier>_<params>%: the identifier ends at the first underscore. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        Bukkit.getCommandMap().register("placeholderapi", new Command("papi") {
            @Override
            public boolean execute(final CommandSender sender, final String label, final String[] args) {
                if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                    sender.sendMessage("Usage: /papi parse <player> <text>");
                    return true;
                }
                sender.sendMessage(parse(Bukkit.getOfflinePlayer(args[1]), String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
                return true;
            }
        });
    }

    /**
     * Always accepts the expansion; PlaceholderAPI first asks the expansion's canRegister and may
     * refuse.
     */
    public boolean register(final PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    private String parse(final OfflinePlayer player, final String text) {
        return PLACEHOLDER.matcher(text).replaceAll(match -> {
            final PlaceholderExpansion expansion = expansions.get(match.group(1).toLowerCase());
            final String value = expansion == null ? null : expansion.onRequest(player, match.group(2));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }
}
