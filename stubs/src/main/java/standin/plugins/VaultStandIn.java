// Stand-in for the Vault plugin with an economy: balances kept in memory, shown by /balance <player>.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers an Economy service backed by an in-memory map, where unknown players read as zero and
 * deposits add up, plus a /balance command that prints one named player's balance.
 */
public class VaultStandIn extends JavaPlugin {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    private final Economy economy = new Economy() {
        @Override
        public double getBalance(final OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public EconomyResponse depositPlayer(final OfflinePlayer player, final double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
            return new EconomyResponse(amount, balances.merge(player.getUniqueId(), amount, Double::sum), EconomyResponse.ResponseType.SUCCESS, null);
        }
    };

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        Bukkit.getCommandMap().register("vault", new Command("balance") {
            @Override
            public boolean execute(final CommandSender sender, final String label, final String[] args) {
                if (args.length != 1) {
                    sender.sendMessage("Usage: /balance <player>");
                    return true;
                }
                sender.sendMessage("Balance of " + args[0] + ": " + economy.getBalance(Bukkit.getOfflinePlayer(args[0])));
                return true;
            }
        });
    }
}
