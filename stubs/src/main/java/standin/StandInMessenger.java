// Stand-in for Bukkit's Messenger: the outgoing plugin channels each plugin registered.
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;

public final class StandInMessenger implements Messenger {

    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Unlike Bukkit, the channel name is never validated.
        outgoing.add(plugin.getName() + " " + channel);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + " " + channel);
    }
}
