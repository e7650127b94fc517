/*
 * Builds and opens the plugin's chest menus: the main menu, the case buy menu, the purchase
 * confirmation menu and a paged case preview. Each inventory gets a CustomInventoryHolder whose id
 * string names the menu; the confirm and preview ids also carry the case id and extra state,
 * separated by colons. The first three menus load player data from storage asynchronously, then
 * fill and open the inventory on the server's main thread through the scheduler's main-thread
 * executor. The preview menu is built synchronously. openCasePreviewMenu and getMaxPage use the
 * same slots-per-page formula and reward filter, so the page count shown matches the pages that
 * can be built.
 */
package net.pelvenex.caseopening.inventories;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.cases.CaseImpl;
import net.pelvenex.caseopening.cases.rewards.CaseRewardImpl;
import net.pelvenex.caseopening.configs.objects.MenuItem;
import net.pelvenex.caseopening.configs.values.MenuConfigValues;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.players.PlayerData;
import net.pelvenex.caseopening.utils.ValueHolders;
import net.pelvenex.caseopening.utils.itemstack.ItemBuilder;
import net.pelvenex.caseopening.utils.messages.TextFormatUtil;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GUIManager {

    /**
     * Captured when the class loads, so CaseOpeningPlugin.getInstance must already return the
     * plugin when GUIManager is first used.
     */
    private static final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();

    public static void openMainMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(
                new CustomInventoryHolder("main-menu"),
                MenuConfigValues.MAIN_MENU_SIZE,
                MiniMessage.miniMessage().deserialize(MenuConfigValues.MAIN_MENU_TITLE)
        );

        CompletableFuture<PlayerData> playerDataFuture = plugin.getStorage()
                .loadPlayerData(player.getUniqueId());

        CompletableFuture<List<CaseImpl>> loadedCasesFuture = plugin.getStorage()
                .loadAllCases();

        // The combine step waits for both loads and keeps only cases with no permission or one the
        // player holds. The fill step runs on the main-thread executor, because inventory and
        // openInventory calls belong on the server thread.
        playerDataFuture
                .thenCombineAsync(loadedCasesFuture, (playerData, loadedCases) -> new ValueHolders.Pair<>(
                        playerData,
                        loadedCases.stream()
                                .filter(crate -> crate.getPermission() == null || player.hasPermission(crate.getPermission()))
                                .toList()
                )).thenAcceptAsync(valuePair -> {

                    // Glass fills the bottom row from size-9 to size-1; for a size of 54 that is
                    // slots 45 to 53. Menu items and case icons are written afterwards and
                    // overwrite any glass in the same slot.
                    if (MenuConfigValues.MAIN_MENU_GLASS_ENABLED)
                        for (int i = inventory.getSize()-9; i < inventory.getSize(); i++)
                            inventory.setItem(i, ItemBuilder.getGlassById(MenuConfigValues.MAIN_MENU_GLASS_ID));

                    PlayerData playerData = valuePair.first();

                    for (MenuItem menuItem : MenuConfigValues.MAIN_MENU_ITEMS)
                        if (menuItem.hasRequiredPermission(player)) {
                            ItemStack itemStack = menuItem.getItemStack(playerData);

                            for (int slot : menuItem.getSlots())
                                inventory.setItem(slot, itemStack);
                        }

                    List<CaseImpl> cases = valuePair.second();

                    // When the visible cases outnumber the configured case slots, the method logs
                    // and returns without opening the inventory, so the player sees no menu at
                    // all.
                    if (MenuConfigValues.MAIN_MENU_CASE_SLOTS.size() < cases.size()) {
                        Debug.warn("(GUIManager) There are not enough specified case slots for the amount of crates (main-menu.yml)");
                        return;
                    }

                    int index = 0;
                    for (CaseImpl crate : cases) {
                        // The n-th visible case goes into the n-th configured slot; the size check
                        // above keeps get(index) in range.
                        Integer indexSlot = MenuConfigValues.MAIN_MENU_CASE_SLOTS.get(index);

                        int casesAmount = playerData.getCases(crate.getCaseId());

                        ItemBuilder caseItemBuilder = new ItemBuilder(crate.getItemStack());
                        // Item names render italic by default in Minecraft, so italic is switched
                        // off explicitly.
                        caseItemBuilder.setDisplayName(MiniMessage.miniMessage().deserialize(crate.getDisplayName()).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE));
                        caseItemBuilder.setLore(MenuConfigValues.MAIN_MENU_CASE_ICON_ITEMS_LORE.stream()
                                .map(line -> line.replace("{cases_amount}", String.valueOf(casesAmount))
                                        .replace("{cases_unit}", TextFormatUtil.getCasesUnit(casesAmount))
                                        .replace("{case_name}", crate.getDisplayName())
                                )
                                .map(GUIManager::deserializeLoreLine)
                                .toList()
                        );
                        // The secret string is "case:" followed by the case id, for example
                        // case:starter for a case whose id is starter.
                        caseItemBuilder.setSecret("case:" + crate.getCaseId());

                        if (crate.isWithGlowing())
                            caseItemBuilder.setGlowing();

                        inventory.setItem(indexSlot, caseItemBuilder.build());
                        index++;
                    }

                    player.openInventory(inventory);
                }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    /**
     * Follows the same load-then-fill-on-main-thread pattern as the main menu, but places only
     * menu items and no case icons.
     */
    public static void openCaseBuyMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(
                new CustomInventoryHolder("case-buy-menu"),
                MenuConfigValues.CASE_BUY_MENU_SIZE,
                MiniMessage.miniMessage().deserialize(MenuConfigValues.CASE_BUY_MENU_TITLE)
        );

        plugin.getStorage().loadPlayerData(player.getUniqueId())
                .thenAcceptAsync(playerData -> {

                    if (MenuConfigValues.CASE_BUY_MENU_GLASS_ENABLED)
                        for (int i = inventory.getSize()-9; i < inventory.getSize(); i++)
                            inventory.setItem(i, ItemBuilder.getGlassById(MenuConfigValues.CASE_BUY_MENU_GLASS_ID));

                    for (MenuItem menuItem : MenuConfigValues.CASE_BUY_MENU_ITEMS)
                        if (menuItem.hasRequiredPermission(player)) {
                            ItemStack itemStack = menuItem.getItemStack(playerData);

                            for (int slot : menuItem.getSlots())
                                inventory.setItem(slot, itemStack);
                        }
                    player.openInventory(inventory);
                }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    public static void openConfirmCaseBuyMenu(Player player, CaseImpl crate, boolean openDirectly) {
        // The holder id has the form confirm-case-buy-menu:<caseId>:<price>:<openDirectly>, so the
        // case, its price at opening time and the direct-open flag travel with the inventory.
        Inventory inventory = Bukkit.createInventory(
                new CustomInventoryHolder("confirm-case-buy-menu:" + crate.getCaseId() + ":" + crate.getPrice() + ":" + openDirectly),
                MenuConfigValues.CONFIRM_CASE_BUY_MENU_SIZE,
                MiniMessage.miniMessage().deserialize(MenuConfigValues.CONFIRM_CASE_BUY_MENU_TITLE.replace("{case_name}", crate.getDisplayName()))
        );

        plugin.getStorage().loadPlayerData(player.getUniqueId())
                .thenAcceptAsync(playerData -> {

                    if (MenuConfigValues.CONFIRM_CASE_BUY_MENU_GLASS_ENABLED)
                        for (int i = inventory.getSize()-9; i < inventory.getSize(); i++)
                            inventory.setItem(i, ItemBuilder.getGlassById(MenuConfigValues.CONFIRM_CASE_BUY_MENU_GLASS_ID));

                    for (MenuItem menuItem : MenuConfigValues.CONFIRM_CASE_BUY_MENU_ITEMS)
                        if (menuItem.hasRequiredPermission(player)) {
                            // This overload also receives the crate and its price, in addition to
                            // the player data.
                            ItemStack itemStack = menuItem.getItemStack(playerData, crate, crate.getPrice());

                            for (int slot : menuItem.getSlots())
                                inventory.setItem(slot, itemStack);
                        }
                    player.openInventory(inventory);
                }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    /**
     * page is zero-based, while the title shows page+1 and getMaxPage+1; for example, page 0 of a
     * case with two pages reads 1 and 2. With no visible rewards, getMaxPage returns -1 and the
     * title shows 0.
     */
    public static void openCasePreviewMenu(Player player, CaseImpl crate, int page, boolean fromDirectCaseBlock) {
        Inventory inventory = Bukkit.createInventory(
                new CustomInventoryHolder("case-preview:" + crate.getCaseId() + ":" + page + ":" + fromDirectCaseBlock),
                MenuConfigValues.CASE_PREVIEW_MENU_SIZE,
                MiniMessage.miniMessage().deserialize(MenuConfigValues.CASE_PREVIEW_MENU_TITLE
                        .replace("{case_name}", crate.getDisplayName())
                        .replace("{current_page}", String.valueOf(page+1))
                        .replace("{max_page}", String.valueOf(getMaxPage(crate)+1))
                )
        );

        // Unlike the other menus, glass here goes on the configured blocked slots, which are also
        // the slots rewards never use.
        if (MenuConfigValues.CASE_PREVIEW_MENU_GLASS_ENABLED)
            for (int blocked : MenuConfigValues.CASE_PREVIEW_MENU_BLOCKED_SLOTS)
                inventory.setItem(blocked, ItemBuilder.getGlassById(MenuConfigValues.CASE_PREVIEW_MENU_GLASS_ID));

        for (MenuItem menuItem : MenuConfigValues.CASE_PREVIEW_MENU_ITEMS) {
            // Page navigation items are skipped when the target page doesn't exist and they are configured to only appear then
            pageCheck: {
                // For previous-page on page 0, or next-page on the last page, the plain break
                // falls through to the only-if-page-exists check. Navigation with a valid target,
                // and every other action, leaves the labelled block at once and is always
                // considered.
                switch (menuItem.getAction().toLowerCase()) {
                    case "previous-page":
                        if (page > 0)
                            break pageCheck;
                        break;
                    case "next-page":
                        if (getMaxPage(crate) > page)
                            break pageCheck;
                        break;
                    default:
                        break pageCheck;
                }

                if (menuItem.doesOnlyAppearIfPageExists())
                    continue;
            }

            // An item appears only if the player holds its permission; when the preview was opened
            // from a direct case block, the item must also be allowed there.
            if (menuItem.hasRequiredPermission(player) && (menuItem.doesAppearInDirectCaseBlocks() || !fromDirectCaseBlock)) {
                ItemStack itemStack = menuItem.getItemStack();

                for (int slot : menuItem.getSlots())
                    inventory.setItem(slot, itemStack);
            }
        }

        List<CaseRewardImpl> rewards = crate.getRewards();
        // With this setting on, limited rewards that are no longer available are hidden;
        // getMaxPage applies the same filter.
        if (SettingsConfigValues.CASE_PREVIEW_HIDE_NOT_AVAILABLE_REWARDS)
            rewards = rewards.stream()
                    .filter(r -> !r.isLimited() || r.isAvailable())
                    .toList();

        // For a size of 54 with 18 blocked slots, slotsPerPage is 36, so page 1 covers reward
        // indices 36 to 71, capped at the list size.
        int slotsPerPage = MenuConfigValues.CASE_PREVIEW_MENU_SIZE - MenuConfigValues.CASE_PREVIEW_MENU_BLOCKED_SLOTS.size();
        int fromIndex = page * slotsPerPage;
        int toIndex = Math.min(fromIndex + slotsPerPage, rewards.size());

        List<CaseRewardImpl> caseRewardsOnThisPage = rewards.subList(fromIndex, toIndex);

        // Free slots are the unblocked slot numbers in ascending order, and rewards fill them in
        // that order; the loop also stops when the free slots run out.
        List<Integer> freeSlots = IntStream.range(0, inventory.getSize())
                .filter(slotIndex -> !MenuConfigValues.CASE_PREVIEW_MENU_BLOCKED_SLOTS.contains(slotIndex))
                .boxed()
                .toList();

        for (int i = 0; i < caseRewardsOnThisPage.size() && i < freeSlots.size(); i++) {
            int slot = freeSlots.get(i);
            CaseRewardImpl reward = caseRewardsOnThisPage.get(i);

            // The clone keeps the lore additions below from changing the reward's own stored item.
            ItemStack itemStack = reward.getItemStack().clone();

            // Limited rewards get the configured limited lore appended after any existing lore,
            // with remaining draws, maximum draws and chance filled in.
            if (reward.isLimited() && !MenuConfigValues.CASE_PREVIEW_MENU_REWARD_ITEMS_LIMITED_LORE.isEmpty()) {
                List<Component> lore = new ArrayList<>();

                // lore() returns null for an item without lore, so existing lore is copied only
                // when present.
                if (itemStack.lore() != null)
                    lore.addAll(Objects.requireNonNull(itemStack.lore()));

                lore.addAll(MenuConfigValues.CASE_PREVIEW_MENU_REWARD_ITEMS_LIMITED_LORE.stream()
                        .map(s -> s.replace("{available}", String.valueOf(reward.getRemainingDraws()))
                                .replace("{max_available}", String.valueOf(reward.getMaxDraws()))
                                .replace("{chance}", String.valueOf(reward.getChance()))
                        )

                        .map(GUIManager::deserializeLoreLine)
                        .toList()
                );

                itemStack = new ItemBuilder(itemStack).setLore(lore).build();
            } else if (!reward.isLimited() && !MenuConfigValues.CASE_PREVIEW_MENU_REWARD_ITEMS_UNLIMITED_LORE.isEmpty()) {
                List<Component> lore = new ArrayList<>();

                if (itemStack.lore() != null)
                    lore.addAll(Objects.requireNonNull(itemStack.lore()));

                // Unlimited rewards support only the {chance} placeholder; if the relevant lore
                // list is empty, the item keeps its own lore unchanged.
                lore.addAll(MenuConfigValues.CASE_PREVIEW_MENU_REWARD_ITEMS_UNLIMITED_LORE.stream()
                        .map(s -> s.replace("{chance}", String.valueOf(reward.getChance())))

                        .map(GUIManager::deserializeLoreLine)
                        .toList()
                );

                itemStack = new ItemBuilder(itemStack).setLore(lore).build();
            }
            inventory.setItem(slot, itemStack);
        }

        // Opened directly on the calling thread, because this menu does no storage load.
        player.openInventory(inventory);
    }

    /**
     * Returns the zero-based index of the last page, or -1 when there are no slots per page or no
     * visible rewards. With 36 slots per page, 36 rewards give (36-1)/36 = 0, while 37 rewards
     * give (37-1)/36 = 1, which means two pages.
     */
    public static int getMaxPage(CaseImpl crate) {
        int slotsPerPage = MenuConfigValues.CASE_PREVIEW_MENU_SIZE - MenuConfigValues.CASE_PREVIEW_MENU_BLOCKED_SLOTS.size();

        if (slotsPerPage <= 0)
            return -1;

        List<CaseRewardImpl> rewards = crate.getRewards();

        if (SettingsConfigValues.CASE_PREVIEW_HIDE_NOT_AVAILABLE_REWARDS)
            rewards = rewards.stream()
                    .filter(reward -> !reward.isLimited() || reward.isAvailable())
                    .toList();

        if (rewards.isEmpty())
            return -1;

        return (rewards.size() - 1) / slotsPerPage;
    }

    /**
     * Shared by all reward and case lore so each line renders without the default italic style.
     */
    private static Component deserializeLoreLine(String line) {
        return MiniMessage.miniMessage()
                .deserialize(line)
                .decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
