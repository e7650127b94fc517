// Stand-in for the server console as a command sender: holds every permission, prints what it is sent.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {

    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(Component message) {
        server.printLines("[Console] ", StandInServer.plain(message));
    }

    @Override
    public void sendMessage(String message) {
        server.printLines("[Console] ", message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
