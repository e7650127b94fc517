/*
 * Routes clicks made inside the plugin's own chest menus to the matching action. onInventoryClick
 * cancels every click while the top inventory belongs to a CustomInventoryHolder, reads the string
 * tag stored on the clicked item under the plugin's namespaced key, and then dispatches on the
 * holder's menu id, whose colon-separated fields carry a case id, a number and a boolean flag. The
 * handlers load cases and player data through the plugin's storage and continue each future on the
 * server main thread executor, so menus are opened and messages sent on that thread. tryOpenCase
 * is shared by the main menu and the spin menu and either opens an owned case or starts a
 * purchase.
 */
package net.pelvenex.caseopening.inventories;

import java.util.List;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.animations.CaseSpinAnimation;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.hooks.BedrockManager;
import net.pelvenex.caseopening.manager.CasePurchaseManager;
import net.pelvenex.caseopening.utils.PlayerInventoryUtil;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class InventoryClickListener implements Listener {

    /**
     * Fetched once when the listener is constructed, so the plugin singleton must already exist at
     * that point.
     */
    private final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();

    @EventHandler
    public void onInventoryClick(final InventoryClickEvent inventoryClickEvent) {
        final Inventory clickedInventory;
        // Clicks by non-players and clicks outside any inventory window (null clicked inventory)
        // are ignored; the assignment inside the condition only runs after the player pattern has
        // matched.
        if (!(inventoryClickEvent.getWhoClicked() instanceof final Player player) || (clickedInventory = inventoryClickEvent.getClickedInventory()) == null) return;

        // The test uses the top inventory, so while a custom menu is open the cancellation below
        // also covers clicks in the player's own bottom inventory, which blocks moving items into
        // or out of the menu.
        if (!(player.getOpenInventory().getTopInventory().getHolder() instanceof CustomInventoryHolder)) return;
        inventoryClickEvent.setCancelled(true);

        // This comes after the cancel, so a click in the player's own inventory stays cancelled
        // but triggers nothing, because that inventory's holder is not a custom one.
        if (!(clickedInventory.getHolder() instanceof final CustomInventoryHolder customInventoryHolder)) return;
        final ItemStack clickedItem = inventoryClickEvent.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;
        final ItemMeta itemMeta = clickedItem.getItemMeta();
        if (itemMeta == null) return;
        final PersistentDataContainer data = itemMeta.getPersistentDataContainer();
        // Items without the tag yield an empty string, which matches none of the navigation cases
        // below.
        final String secret = data.getOrDefault(plugin.getNamespacedKey(), PersistentDataType.STRING, "");

        final String menuId = customInventoryHolder.getId();
        // navigation buttons that work from any menu
        switch (secret.toLowerCase()) {
            // From a spin menu with the Bedrock addon enabled, the request goes to
            // BedrockManager.openBedrockFormIfPresent; in every other situation the chest main
            // menu opens.
            case "main-menu" -> {
                if (menuId.startsWith("case-spin:") && !plugin.isBedrockAddonDisabled()) {
                    BedrockManager.openBedrockFormIfPresent(player, "main-menu", null, false);
                } else {
                    GUIManager.openMainMenu(player);
                }
                return;
            }
            case "case-buy-menu" -> {
                GUIManager.openCaseBuyMenu(player);
                return;
            }
        }

        // For example the id "case-preview:gold:2:true" splits into four fields, and index 1
        // ("gold") is the case id.
        final String[] menuIdArgs = splitSafe(menuId);
        final Component prefix = MessagesUtil.getComponent("prefix");

        if (menuId.equalsIgnoreCase("main-menu")) {
            handleMainMenuClick(player, secret, inventoryClickEvent.getClick(), prefix);
            return;
        }

        if (menuId.equalsIgnoreCase("case-buy-menu")) {
            CasePurchaseManager.handleCasesPurchase(player, clickedInventory, secret, prefix);
            return;
        }

        // Prefix matching lets an id carry parameters after the menu name; unlike the two exact
        // checks above, these prefix tests are case-sensitive.
        if (menuId.startsWith("confirm-case-buy-menu")) {
            handleConfirmCaseBuyMenuClick(player, secret, menuIdArgs, prefix);
            return;
        }

        if (menuId.startsWith("case-spin")) {
            handleCaseSpinMenuClick(player, secret, getArg(menuIdArgs, 1), prefix);
            return;
        }

        if (menuId.startsWith("case-preview")) {
            handleCasePreviewMenuClick(player, secret, menuIdArgs, prefix);
            return;
        }

        Debug.warn("(InventoryClickListener) Plugin can't handle a menu with the id: " + menuId);
    }

    /**
     * Expects a secret of the form "case:<caseId>", so "case:gold" gives caseId "gold"; any other
     * number of colon fields is rejected with a warning. A left click opens the case, a right
     * click previews it, and other click types such as shift or middle clicks do nothing.
     */
    private void handleMainMenuClick(final Player player, final String secret, final ClickType clickType, final Component prefix) {
        String[] parts = splitSafe(secret);
        if ((parts.length != 2) || !parts[0].equalsIgnoreCase("case")) {
            Debug.warn("(InventoryClickListener) (main-menu) Invalid secret: '" + secret + "'");
            return;
        }
        final String caseId = getArg(parts, 1);

        if (clickType == ClickType.LEFT) {
            // The free-slot check runs before any storage lookup, so a full inventory blocks
            // opening even when the player owns the case.
            if (PlayerInventoryUtil.hasTooFewFreeSlots(player, SettingsConfigValues.CASE_OPENING_NEEDED_FREE_SLOTS)) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("open-case.not-enough-space",
                        "{needed_free_slots}", String.valueOf(SettingsConfigValues.CASE_OPENING_NEEDED_FREE_SLOTS))));
                return;
            }
            tryOpenCase(player, caseId, false, prefix);
        } else if (clickType == ClickType.RIGHT) {
            plugin.getStorage().loadCase(caseId).thenAcceptAsync(crate -> {
                if (crate == null) {
                    Debug.warn("(InventoryClickListener) (main-menu) Tried to preview non-existing case: " + caseId);
                    return;
                }
                // A max page below 0 means the case has no rewards to show, so page 0 is only
                // opened when at least one page exists.
                if (GUIManager.getMaxPage(crate) < 0) {
                    player.sendMessage(prefix.append(MessagesUtil.getComponent("case-preview.no-rewards")));
                    return;
                }
                GUIManager.openCasePreviewMenu(player, crate, 0, false);
            }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
        }
    }

    /**
     * The id is expected as "confirm-case-buy-menu:<caseId>:<int>:<bool>"; field 2 is parsed as an
     * int, in the position where tryOpenCase passes crate.getPrice(), and field 3 as a boolean,
     * which parseBoolean reads as false for anything other than "true" in any case.
     */
    private void handleConfirmCaseBuyMenuClick(final Player player, final String secret, final String[] args, final Component prefix) {
        if (secret.equalsIgnoreCase("confirm")) {
            CasePurchaseManager.handleDirectCasePurchase(player, getArg(args, 1), Integer.parseInt(getArg(args, 2)),
                    Boolean.parseBoolean(getArg(args, 3)), prefix);
        } else if (secret.equalsIgnoreCase("decline")) {
            GUIManager.openMainMenu(player);
        } else {
            Debug.warn("(InventoryClickListener) (confirm-case-buy-menu) Unrecognized secret: '" + secret + "'");
        }
    }

    private void handleCaseSpinMenuClick(final Player player, final String secret, final String caseId, final Component prefix) {
        switch (secret.toLowerCase()) {
            case "skip-animation" -> {
                // A player can have several running animations; only the last one in the list is
                // skipped, and a missing list, empty list or null entry leaves everything
                // unchanged.
                final List<CaseSpinAnimation> animations = CaseSpinAnimation.caseSpinAnimations.get(player);
                if (animations == null || animations.isEmpty()) return;
                final CaseSpinAnimation last = animations.get(animations.size() - 1);
                if (last == null) return;
                last.skip();
            }
            // caseId is field 1 of the spin menu id, and true is forwarded as fromSpinMenu.
            case "open-again" -> tryOpenCase(player, caseId, true, prefix);
            default -> Debug.warn("(InventoryClickListener) (case-spin-menu) Unrecognized secret: '" + secret + "'");
        }
    }

    /**
     * Page bounds: next-page is allowed only while page + 1 is at most getMaxPage, so with max
     * page 2 a click on page 2 sends the no-next-page message; previous-page is refused on page 0.
     * The case is loaded again on every click before the secret is examined.
     */
    private void handleCasePreviewMenuClick(final Player player, final String secret, final String[] args, final Component prefix) {
        // menu id format: <menu>:<caseId>:<page>:<openedFromCaseBlock>
        final String caseId = getArg(args, 1);
        final int page = Integer.parseInt(getArg(args, 2));
        final boolean menuOpenedFromCaseBlock = Boolean.parseBoolean(getArg(args, 3));

        plugin.getStorage().loadCase(caseId).thenAcceptAsync(crate -> {
            if (crate == null) {
                Debug.warn("(InventoryClickListener) (case-preview-menu) Tried to preview non-existing case: " + caseId);
                return;
            }
            switch (secret.toLowerCase()) {
                case "next-page" -> {
                    if (GUIManager.getMaxPage(crate) < page + 1) {
                        player.sendMessage(prefix.append(MessagesUtil.getComponent("case-preview.no-next-page")));
                    } else {
                        GUIManager.openCasePreviewMenu(player, crate, page + 1, menuOpenedFromCaseBlock);
                    }
                }
                case "previous-page" -> {
                    if (page - 1 < 0) {
                        player.sendMessage(prefix.append(MessagesUtil.getComponent("case-preview.no-previous-page")));
                    } else {
                        GUIManager.openCasePreviewMenu(player, crate, page - 1, menuOpenedFromCaseBlock);
                    }
                }
                default ->
                        Debug.warn("(InventoryClickListener) (case-preview-menu) Unrecognized secret: '" + secret + "'");
            }
        }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    /**
     * Two chained loads, the case and then the player data, each continued on the main thread so
     * that crate.open and the menus run there. Owning at least one case opens it at once;
     * otherwise the settings decide: direct buying disabled sends the no-cases message, the
     * confirm-menu option opens either the chest or the Bedrock confirm menu, and without it the
     * purchase happens immediately at crate.getPrice(). fromSpinMenu is forwarded to both purchase
     * paths and picks the menu label in the warning.
     */
    private void tryOpenCase(final Player player, final String caseId, final boolean fromSpinMenu, final Component prefix) {
        plugin.getStorage().loadCase(caseId).thenAcceptAsync(crate -> {
            if (crate == null) {
                Debug.warn("(InventoryClickListener) (" + (fromSpinMenu ? "case-spin-menu" : "main-menu") + ") Tried to open non-existing case again: " + caseId);
                return;
            }
            plugin.getStorage().loadPlayerData(player.getUniqueId()).thenAcceptAsync(playerData -> {
                if (playerData.getCases(caseId) >= 1) {
                    crate.open(player, playerData, false);
                } else {
                    if (SettingsConfigValues.DIRECTLY_BUY_CASE_ENABLED) {
                        if (SettingsConfigValues.DIRECTLY_BUY_CASE_WITH_CONFIRM_MENU) {
                            if (plugin.isBedrockAddonDisabled()) {
                                GUIManager.openConfirmCaseBuyMenu(player, crate, fromSpinMenu);
                            } else {
                                BedrockManager.openBedrockFormIfPresent(player, "confirm-case-buy-menu", crate, fromSpinMenu);
                            }
                        } else {
                            CasePurchaseManager.handleDirectCasePurchase(player, crate.getCaseId(), crate.getPrice(), fromSpinMenu, prefix);
                        }
                    } else {
                        player.sendMessage(prefix.append(MessagesUtil.getComponent("open-case.no-cases")));
                    }
                }
            }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
        }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    /**
     * A null input gives an empty array; String.split also drops trailing empty fields, so "a:b:"
     * yields two fields.
     */
    private String[] splitSafe(final String s) {
        return s != null ? s.split(":") : new String[] {};
    }

    /**
     * An index out of range returns "" instead of throwing, so missing id fields reach the
     * handlers as empty strings.
     */
    private String getArg(final String[] array, final int index) {
        return (index >= 0 && index < array.length) ? array[index] : "";
    }
}
