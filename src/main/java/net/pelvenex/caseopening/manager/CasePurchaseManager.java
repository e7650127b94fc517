package net.pelvenex.caseopening.manager;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.configs.objects.MenuItem;
import net.pelvenex.caseopening.configs.values.MenuConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.hooks.BedrockManager;
import net.pelvenex.caseopening.inventories.GUIManager;
import net.pelvenex.caseopening.utils.ValueChecker;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Gem purchases. A player can have only one purchase running at a time, so every exit path must
 * remove the uuid, or later purchases are silently ignored.
 */
public class CasePurchaseManager {

    private static final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();

    /**
     * Concurrent because entries are removed from storage callback threads as well as the main
     * thread.
     */
    private static final Set<UUID> casePurchaseInProgress = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /*
    When a player attempts to buy a case's amount from the case buy menu, the secret item verifies
    if the gems needed are available for purchase on the player, then the player's data is saved asynchronously
    with their new amount of cases and their gems taken into account for such purchase
     */
    public static void handleCasesPurchase(Player player, Inventory inventory, String secret, Component prefix) {
        // Prevent user from abusing this by spam-clicking on the item, thus reading and writing to database way too many times
        UUID uuid = player.getUniqueId();
        // add returns false while a purchase is running, so repeated clicks return without a
        // message.
        if (!casePurchaseInProgress.add(uuid)) return;

        // A null secret gives an empty array, which fails the length check below.
        String[] split = splitSafe(secret);

        // "buy-case:starter:5:100" splits into four parts: case id starter, 5 cases, price 100
        // gems. The prefix is compared ignoring case.
        if (split.length != 4 || !split[0].equalsIgnoreCase("buy-case")) {
            failCasePurchase(uuid, "(CasePurchaseManager) (case-buy-menu) Unrecognized secret: '" + secret + "'");
            return;
        }

        // Case buy menu requires a different secret format like "buy-case:<case_id>:<crate_amount>:<gems>"
        if (!(ValueChecker.isValidInt(split[2], true)) || !(ValueChecker.isValidInt(split[3], false))) {
            failCasePurchase(uuid, "(CasePurchaseManager) (case-buy-menu) Invalid amount or price: '" + secret + "'");
            return;
        }

        String id = split[1];
        int amount = Integer.parseInt(split[2]);
        int price = Integer.parseInt(split[3]);

        plugin.getStorage().loadCase(id).thenAccept(crate -> {
            if (crate == null) {
                failCasePurchase(uuid, "(CasePurchaseManager) (case-buy-menu) Tried to buy non-existing case: " + id);
                return;
            }

            plugin.getStorage().loadPlayerData(uuid).thenAccept(playerData -> {
                // Not enough gems: nothing changes, and the uuid is released so the player can try
                // again.
                if (playerData.getGems() < price) {
                    casePurchaseInProgress.remove(uuid);
                    player.sendMessage(prefix.append(MessagesUtil.getComponent("buy-cases.not-enough-gems")));
                    return;
                }

                // Gems and cases change only in memory here; the uuid stays locked until the save
                // completes.
                playerData.removeGems(price);
                playerData.addCases(id, amount);
                // Save player data asynchronously and then update gui accordingly
                plugin.getStorage().savePlayerData(playerData).thenAcceptAsync(unused -> {
                    // Released on the main thread, after the new amounts are stored.
                    casePurchaseInProgress.remove(uuid);
                    // Send a message to the player that informs him about the successful purchase
                    player.sendMessage(prefix.append(MessagesUtil.getComponent("buy-cases.success", "{case_name}",
                            crate.getDisplayName(), "{amount}", String.valueOf(amount))));

                    // A null inventory skips the refresh; only the message is sent.
                    if (inventory != null) {
                        // Refresh all the case buy menu items
                        for (MenuItem menuItem : MenuConfigValues.CASE_BUY_MENU_ITEMS) {
                            // Rebuilt from the updated player data so the menu shows the new gem
                            // and case counts.
                            ItemStack itemStack = menuItem.getItemStack(playerData);
                            for (int slot : menuItem.getSlots()) {
                                inventory.setItem(slot, itemStack);
                            }
                        }
                    }
                }, Bukkit.getScheduler().getMainThreadExecutor(plugin)).exceptionally(throwable -> failCasePurchase(uuid, id, throwable));
            }).exceptionally(throwable -> failCasePurchase(uuid, id, throwable));
        }).exceptionally(throwable -> failCasePurchase(uuid, id, throwable));
    }

    /**
     * Buys exactly one case. The price comes from the caller and is not read from the loaded case.
     */
    public static void handleDirectCasePurchase(Player player, String id, int price, boolean openDirectly, Component prefix) {
        UUID uuid = player.getUniqueId();
        if (!casePurchaseInProgress.add(uuid)) return;

        plugin.getStorage().loadCase(id).thenAccept(crate -> {
            if (crate == null) {
                failCasePurchase(uuid, "(CasePurchaseManager) (direct-buy) Tried to buy non-existing case: " + id);
                return;
            }

            plugin.getStorage().loadPlayerData(uuid).thenAccept(playerData -> {
                if (playerData.getGems() < price) {
                    casePurchaseInProgress.remove(uuid);
                    player.sendMessage(prefix.append(MessagesUtil.getComponent("buy-cases.not-enough-gems")));
                    return;
                }

                playerData.removeGems(price);
                if (!openDirectly) {
                    // A case that is opened directly is not added to the player's cases
                    playerData.addCases(id, 1);
                }

                plugin.getStorage().savePlayerData(playerData).thenAcceptAsync(unused -> {
                    casePurchaseInProgress.remove(uuid);
                    player.sendMessage(prefix.append(MessagesUtil.getComponent("buy-cases.success", "{case_name}",
                            crate.getDisplayName(), "{amount}", String.valueOf(1))));

                    // Opened with true, the same flag openCaseWithoutRemove uses, since the case
                    // was never added to the player's cases.
                    if (openDirectly) {
                        crate.open(player, playerData, true);
                    } else {
                        // When the case is kept rather than opened, the player returns to the main
                        // menu, as a GUI or as a Bedrock form.
                        if (plugin.isBedrockAddonDisabled()) {
                            // If bedrock forms are disabled, open the main menu gui
                            GUIManager.openMainMenu(player);
                        } else {
                            // Else, open the main menu form
                            BedrockManager.openBedrockFormIfPresent(player, "main-menu", null, false);
                        }
                    }
                }, Bukkit.getScheduler().getMainThreadExecutor(plugin)).exceptionally(throwable -> failCasePurchase(uuid, id, throwable));
            }).exceptionally(throwable -> failCasePurchase(uuid, id, throwable));
        }).exceptionally(throwable -> failCasePurchase(uuid, id, throwable));
    }


    /**
     * Removes the player from the casePurchaseInProgress set and logs a warning with the provided message
     * This is used in the methods of this class every time a case purchase fails
     */
    private static void failCasePurchase(UUID uuid, String message) {
        casePurchaseInProgress.remove(uuid);
        Debug.warn(message);
    }

    /**
     * Releases the player and logs why when a storage step or a callback of the purchase fails.
     */
    private static Void failCasePurchase(UUID uuid, String id, Throwable throwable) {
        failCasePurchase(uuid, "(CasePurchaseManager) Failed to buy the case " + id + ": " + throwable);
        return null;
    }

    private static String[] splitSafe(String s) {
        // Null input gives an empty array instead of throwing.
        return s != null ? s.split(":") : new String[0];
    }
}
