// Stand-in for Bukkit's command map: commands under their name, aliases and "prefix:name".
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public final class StandInCommandMap implements CommandMap {

    private final StandInServer server;
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    StandInCommandMap(StandInServer server) {
        this.server = server;
    }

    /** A name or alias already taken keeps its command; "prefix:name" and "prefix:alias" always point at this one. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase().trim();
        String name = command.getName().toLowerCase();
        known.put(prefix + ":" + name, command);
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(), command);
            known.put(prefix + ":" + alias.toLowerCase(), command);
        }
        return known.putIfAbsent(name, command) == null;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = known.get(words[0].toLowerCase());
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            // Bukkit rethrows such an exception as a CommandException; here it is only logged and
            // dispatch still returns true.
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
        }
        return true;
    }

    /** A trailing space asks for completions of a new, empty argument. */
    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        // A line with no space goes to the command with no arguments here, whereas Bukkit
        // completes command names.
        String[] words = cmdLine.split(" ", -1);
        Command command = known.get(words[0].toLowerCase());
        return command == null ? null : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
