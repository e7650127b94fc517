package net.pelvenex.caseopening.hooks;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * A manager for everything related to the Vault plugin
 */
public class VaultManager {

    private static Economy economy;

    /**
     * Returns false when no Economy provider is registered. economy is then null, and every later
     * addMoney call returns null.
     */
    public static boolean init() {
        RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);

        economy = provider == null ? null : provider.getProvider();
        return economy != null;
    }

    /**
     * Returns null without an Economy provider, otherwise the response of the deposit.
     */
    public static EconomyResponse addMoney(Player player, double amount) {
        if (economy == null) return null;

        return economy.depositPlayer(player, amount);
    }
}
