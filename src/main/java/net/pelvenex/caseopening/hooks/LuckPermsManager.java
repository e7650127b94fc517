/*
 * Grants permission-node case rewards through the LuckPerms service and, when the player already
 * holds the node, pays out a configured alternative reward instead. init must run first: it stores
 * the plugin instance on every call and stores the LuckPerms API only once the provider lookup
 * succeeds. setPermission treats a null API as failure. Callers read the shared boolean array
 * shouldNotContinue afterwards to learn whether the normal reward flow should stop.
 * handleAlternativeReward is reached only from setPermission; it gives a case, gems, money or a
 * console command, then sends the configured message.
 */
package net.pelvenex.caseopening.hooks;

import java.util.UUID;

import net.pelvenex.caseapi.events.FailedCaseOpenEvent;
import net.pelvenex.caseapi.models.DurationUnit;
import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.cases.CaseImpl;
import net.pelvenex.caseopening.cases.rewards.types.PermissionCaseReward;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.utils.ValueChecker;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * A manager for everything related to the LuckPerms plugin
 */
public class LuckPermsManager {

    private static CaseOpeningPlugin plugin;

    private static LuckPerms luckPermsAPI;

    /**
     * Returns false when the LuckPerms plugin is not enabled or no LuckPerms service is
     * registered, leaving luckPermsAPI as it was; it returns true only after the API has been
     * stored.
     */
    public static boolean init() {
        plugin = CaseOpeningPlugin.getInstance();

        if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) return false;

        RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);

        if (provider == null) return false;

        luckPermsAPI = provider.getProvider();
        return true;
    }

    /**
     * shouldNotContinue is an out-parameter whose first element is set to true on the
     * alternative-reward path and when the API is missing; it is never reset to false here. A null
     * crate means no alternative reward and no failed-open event.
     */
    public static void setPermission(CaseImpl crate, Player player, PermissionCaseReward permissionCaseReward, boolean[] shouldNotContinue) {
        UUID playerUuid = player.getUniqueId();

        if (luckPermsAPI != null) {
            String permission = permissionCaseReward.getPermission();

            User user = luckPermsAPI.getPlayerAdapter(Player.class).getUser(player);
            boolean alreadyHasPermission = false;

            // A node counts as owned only if it is a PermissionNode whose permission matches
            // case-insensitively and whose value is true, so a negated node does not block the
            // grant.
            for (Node node : user.getNodes()) {
                if (!(node instanceof PermissionNode permNode))
                    continue;

                if (permNode.getPermission().equalsIgnoreCase(permission) && permNode.getValue()) {
                    alreadyHasPermission = true;
                    break;
                }
            }

            // If the player already has the permission but this case has no alternative reward
            // configured, execution falls through and the node is added again. Without a case
            // (CaseReward.apply) no alternative reward applies.
            if (alreadyHasPermission && crate != null) {
                String crateID = crate.getCaseId();
                SettingsConfigValues.AlternativeCaseReward alternativeCaseReward = SettingsConfigValues.ALTERNATIVE_CASE_REWARDS.get(crateID);

                if (alternativeCaseReward != null) {
                    // The player has already the permission
                    shouldNotContinue[0] = true;

                    handleAlternativeReward(player, playerUuid, crate, crateID, alternativeCaseReward);
                    return;
                }
            }

            PermissionNode.Builder permissionNodeBuilder = PermissionNode.builder(permission);

            // Only non-INFINITE units get an expiry from getPermissionDuration; INFINITE adds a
            // node without one.
            if (!permissionCaseReward.getPermissionDurationUnit().equals(DurationUnit.INFINITE))
                permissionNodeBuilder.expiry(permissionCaseReward.getPermissionDuration());

            user.data().add(permissionNodeBuilder.build());
            // Adding to user.data() changes the loaded user only; saveUser is what persists the
            // new node through LuckPerms.
            luckPermsAPI.getUserManager().saveUser(user);
            return;
        }
        // Reached only when init never stored an API, so the reward cannot be granted and the
        // caller is told to stop.
        shouldNotContinue[0] = true;

        if (crate != null) CaseOpeningPlugin.getInstance().getCaseManager().callFailedCaseOpenEvent(new FailedCaseOpenEvent(playerUuid, crate));

        Debug.error("(LuckPermsManager) Failed to add permission via LuckPerms to the player '" + player.getName() + "': luckPermsAPI == null");
    }

    private static void handleAlternativeReward(Player player, UUID playerUuid, CaseImpl crate, String crateID, SettingsConfigValues.AlternativeCaseReward alternativeCaseReward) {
        // The type is upper-cased before matching, so "gems" and "GEMS" behave alike; an unknown
        // type gives nothing but still sends the message.
        switch (alternativeCaseReward.type().toUpperCase()) {
            case "CASE":
                // Storage calls are asynchronous: the data is loaded, changed and saved in the
                // callback, so the player's message may be sent before the save finishes.
                plugin.getStorage().loadPlayerData(playerUuid).thenAccept(playerData -> {
                    playerData.addCases(alternativeCaseReward.value(), 1);
                    plugin.getStorage().savePlayerData(playerData);
                });
                break;
            case "GEMS":
                // An invalid gem value fires a failed-open event and returns before the message is
                // sent.
                if (!ValueChecker.isValidInt(alternativeCaseReward.value(), true)) {
                    plugin.getCaseManager().callFailedCaseOpenEvent(new FailedCaseOpenEvent(playerUuid, crate));
                    Debug.error("(LuckPermsManager) Failed to give '" + player.getName() + "' gems as an alternative reward: '" + alternativeCaseReward.value() + "' is not a valid number (" + crateID + ")");
                    return;
                }

                int gemsAmount = Integer.parseInt(alternativeCaseReward.value());
                plugin.getStorage().loadPlayerData(playerUuid).thenAccept(playerData -> {
                    playerData.addGems(gemsAmount);
                    plugin.getStorage().savePlayerData(playerData);
                });
                break;
            case "MONEY":
                // An invalid money value is only logged; this branch returns without firing a
                // failed-open event.
                if (!ValueChecker.isValidDouble(alternativeCaseReward.value(), true)) {
                    Debug.error("(LuckPermsManager) Failed to give '" + player.getName() + "' money as an alternative reward: '" + alternativeCaseReward.value() + "' is not a valid number (" + crateID + ")");
                    return;
                }

                double moneyAmount = Double.parseDouble(alternativeCaseReward.value());
                EconomyResponse response = VaultManager.addMoney(player, moneyAmount);

                // A null response is treated the same as an unsuccessful transaction.
                if (response == null || !response.transactionSuccess()) {
                    plugin.getCaseManager().callFailedCaseOpenEvent(new FailedCaseOpenEvent(playerUuid, crate));
                    Debug.error("(LuckPermsManager) Failed to add money via Vault to the player '" + player.getName() + "' as an alternative reward: "
                            + (response == null ? "null" : response.errorMessage) + "(" + crateID + ")");
                    return;
                }
                break;
            case "COMMAND":
                // Both %player% and {player} are replaced with the player's name, and the command
                // runs as the console.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), alternativeCaseReward.value()
                        .replace("%player%", player.getName())
                        .replace("{player}", player.getName()));
                break;
            default:
                break;
        }

        // Reached by every branch that does not return early.
        player.sendMessage(MiniMessage.miniMessage().deserialize(alternativeCaseReward.message()));
    }
}
