/*
 * Gives blocks registered as case blocks their behaviour in the world. Case blocks of a world are
 * loaded through CaseBlocksManager whenever a player joins or enters that world; clicking one
 * opens the main menu, opens a case or shows a case preview, and placing a tagged item registers a
 * new mobile case block owned by the placer. Breaking, piston and explosion events are checked
 * against CaseBlocksManager's location lookup: solid case blocks cannot be broken, and any piston
 * move or explosion touching a case block is cancelled as a whole. When a case block drops items,
 * its registration is removed and a non-solid one drops the configured mobile item instead of its
 * normal drops.
 */
package net.pelvenex.caseopening.listeners;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.cases.CaseBlock;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.hooks.BedrockManager;
import net.pelvenex.caseopening.inventories.GUIManager;
import net.pelvenex.caseopening.manager.CaseBlocksManager;
import net.pelvenex.caseopening.manager.CasePurchaseManager;
import net.pelvenex.caseopening.utils.PlayerInventoryUtil;
import net.pelvenex.caseopening.utils.itemstack.ItemBuilder;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class CaseBlockListener implements Listener {

    /**
     * Fetched once when the listener is constructed, so the plugin singleton must already exist at
     * that point.
     */
    private final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();

    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent playerJoinEvent) {
        // Runs on every join, loading the case blocks of the world the player spawns in.
        CaseBlocksManager.loadCaseBlocks(playerJoinEvent.getPlayer().getWorld());
    }

    @EventHandler
    public void onPlayerChangedWorldEvent(final PlayerChangedWorldEvent playerChangedWorldEvent) {
        CaseBlocksManager.loadCaseBlocks(playerChangedWorldEvent.getPlayer().getWorld());
    }

    @EventHandler
    public void onCaseBlockInteract(final PlayerInteractEvent playerInteractEvent) {
        // PlayerInteractEvent can fire once for each hand; skipping the off hand and a null hand
        // means a click is handled once, from the main hand only.
        if (playerInteractEvent.getHand() == null || playerInteractEvent.getHand().equals(EquipmentSlot.OFF_HAND)) return;
        if (playerInteractEvent.getClickedBlock() == null) return;

        CaseBlocksManager.getCaseBlock(playerInteractEvent.getClickedBlock().getLocation()).ifPresent(caseBlock -> {
            // Only right clicks are cancelled, so a left click still acts as a normal hit on the
            // block; whether the block can then be broken is decided in onCaseBlockBreak.
            if (playerInteractEvent.getAction().isRightClick()) {
                playerInteractEvent.setCancelled(true);
            }

            final Player player = playerInteractEvent.getPlayer();

            // A block not linked to a case works as a main-menu opener on right click, as a chest
            // menu or through BedrockManager when the Bedrock addon is enabled; left clicks on it
            // do nothing.
            if (!caseBlock.isConnectedWithCase()) {
                if (!playerInteractEvent.getAction().isRightClick()) return;

                if (plugin.isBedrockAddonDisabled()) {
                    GUIManager.openMainMenu(player);
                } else {
                    BedrockManager.openBedrockFormIfPresent(player, "main-menu", null, false);
                }
                return;
            }

            final String caseId = caseBlock.getCaseId();
            final Component prefix = MessagesUtil.getComponent("prefix");

            // Left clicks try to open the case; every other action that reaches this point falls
            // through to the preview branch below.
            if (playerInteractEvent.getAction().isLeftClick()) {
                if (PlayerInventoryUtil.hasTooFewFreeSlots(player, SettingsConfigValues.CASE_OPENING_NEEDED_FREE_SLOTS)) {
                    player.sendMessage(prefix.append(MessagesUtil.getComponent("open-case.not-enough-space",
                            "{needed_free_slots}", String.valueOf(SettingsConfigValues.CASE_OPENING_NEEDED_FREE_SLOTS))));
                    return;
                }

                plugin.getStorage().loadCase(caseId).thenAcceptAsync(crate -> {
                    if (crate == null) {
                        Debug.warn("(CaseBlockListener) Tried to directly open non-existing case: '" + caseId + "'");
                        return;
                    }
                    // A null permission means the case has no restriction; otherwise the player
                    // must hold that permission before any player data is loaded.
                    if (crate.getPermission() != null && !player.hasPermission(crate.getPermission())) {
                        player.sendMessage(prefix.append(MessagesUtil.getComponent("open-case.no-permission")));
                        return;
                    }
                    plugin.getStorage().loadPlayerData(player.getUniqueId()).thenAcceptAsync(playerData -> {
                        // Owning at least one case opens it; otherwise direct buying, with or
                        // without the confirm menu, or the no-cases message follows as the
                        // settings decide. The boolean passed to the confirm menu and to the
                        // purchase is true on this path.
                        if (playerData.getCases(caseId) >= 1) {
                            crate.open(player, playerData, false);
                        } else if (SettingsConfigValues.DIRECTLY_BUY_CASE_ENABLED) {
                            if (SettingsConfigValues.DIRECTLY_BUY_CASE_WITH_CONFIRM_MENU) {
                                if (plugin.isBedrockAddonDisabled()) {
                                    GUIManager.openConfirmCaseBuyMenu(player, crate, true);
                                } else {
                                    BedrockManager.openBedrockFormIfPresent(player, "confirm-case-buy-menu", crate, true);
                                }
                            } else {
                                CasePurchaseManager.handleDirectCasePurchase(player, crate.getCaseId(), crate.getPrice(), true, prefix);
                            }
                        } else {
                            player.sendMessage(prefix.append(MessagesUtil.getComponent("open-case.no-cases")));
                        }
                    }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
                }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
                return;
            }
            Bukkit.getLogger().info("playerInteractEvent fired: right click on direct case block");
            // Right clicks on a linked block show the preview after the same existence and
            // permission checks, with the case-preview permission message instead of the open-case
            // one.
            plugin.getStorage().loadCase(caseId).thenAcceptAsync(crate -> {
                if (crate == null) {
                    Debug.warn("(CaseBlockListener) Tried to directly open non-existing case preview: '" + caseId + "'");
                    return;
                }
                if (crate.getPermission() != null && !player.hasPermission(crate.getPermission())) {
                    player.sendMessage(prefix.append(MessagesUtil.getComponent("case-preview.no-permission")));
                    return;
                }
                if (GUIManager.getMaxPage(crate) < 0) {
                    Bukkit.getLogger().info("playerInteractEvent fired: no rewards");
                    player.sendMessage(prefix.append(MessagesUtil.getComponent("case-preview.no-rewards")));
                    return;
                }
                // The preview opens at page 0 with its boolean flag set to true.
                GUIManager.openCasePreviewMenu(player, crate, 0, true);
            }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
        });
    }

    /**
     * Only items whose string tag under the plugin key equals "mobile-case-block", in any case,
     * are handled; untagged or differently tagged items are placed normally.
     */
    @EventHandler
    public void onCaseBlockPlace(final BlockPlaceEvent blockPlaceEvent) {
        final ItemMeta itemMeta = blockPlaceEvent.getItemInHand().getItemMeta();
        if (itemMeta == null) return;

        final PersistentDataContainer persistentDataContainer = itemMeta.getPersistentDataContainer();
        if (!persistentDataContainer.has(plugin.getNamespacedKey(), PersistentDataType.STRING)) return;
        // requireNonNull cannot fail here, because the has() check above confirmed the tag exists.
        if (!Objects.requireNonNull(persistentDataContainer.get(plugin.getNamespacedKey(), PersistentDataType.STRING)).equalsIgnoreCase("mobile-case-block")) return;

        // With mobile case blocks disabled the placement is cancelled, so the tagged item stays in
        // the player's hand.
        if (!SettingsConfigValues.CASE_BLOCKS_MOBILE_ENABLED) {
            blockPlaceEvent.setCancelled(true);
            return;
        }

        final Player player = blockPlaceEvent.getPlayer();
        final Block block = blockPlaceEvent.getBlock();
        final Location blockLocation = block.getLocation();

        final List<String> mobileCaseBlockHologram = SettingsConfigValues.CASE_BLOCKS_MOBILE_BLOCK_HOLOGRAM.stream()
                .map(line -> line.replace("{player}", player.getName())).toList();

        // The block is registered at the placed location with the placer's UUID. The hologram flag
        // is true only when the configured hologram list is non-empty, and each line has {player}
        // replaced by the placer's name.
        CaseBlocksManager.addCaseBlock(new CaseBlock(blockLocation, null, true, player.getUniqueId(),
                !SettingsConfigValues.CASE_BLOCKS_MOBILE_BLOCK_HOLOGRAM.isEmpty(), mobileCaseBlockHologram, false, null));

        // When the item and block material names are equal, ignoring case, the placed block is
        // kept as it is. Otherwise the block is swapped to the configured block material (BARRIER
        // for an unknown name), but only when both the old and the new block data are Directional,
        // so the facing can be carried over; other placements keep the item's own material.
        if (SettingsConfigValues.CASE_BLOCKS_MOBILE_ITEM_MATERIAL.equalsIgnoreCase(SettingsConfigValues.CASE_BLOCKS_MOBILE_BLOCK_MATERIAL)) return;
        final Material material = getMaterialOrBarrier(SettingsConfigValues.CASE_BLOCKS_MOBILE_BLOCK_MATERIAL.toUpperCase());

        final BlockData oldBlockData = block.getBlockData();
        if (oldBlockData instanceof final Directional oldDirectional) {
            final BlockData newBlockData = material.createBlockData();
            if (newBlockData instanceof final Directional newDirectional) {
                newDirectional.setFacing(oldDirectional.getFacing());

                block.setType(material);
                block.setBlockData(newBlockData);
            }
        }
    }

    @EventHandler
    public void onCaseBlockBreak(final BlockBreakEvent blockBreakEvent) {
        CaseBlocksManager.getCaseBlock(blockBreakEvent.getBlock().getLocation()).ifPresent(caseBlock -> {
            // Only solid case blocks are protected from breaking; non-solid ones may be broken,
            // and their drops are replaced in onBlockDropItem.
            if (!caseBlock.isSolidCaseBlock()) return;
            blockBreakEvent.setCancelled(true);
        });
    }

    @EventHandler
    public void onBlockDropItem(final BlockDropItemEvent blockDropItemEvent) {
        final Location blockLocation = blockDropItemEvent.getBlock().getLocation();
        CaseBlocksManager.getCaseBlock(blockLocation).ifPresent(caseBlock -> {
            // Removal happens before the solid check, so any case block that drops items is
            // unregistered, while a solid one keeps its normal drops.
            CaseBlocksManager.removeCaseBlock(caseBlock);

            if (caseBlock.isSolidCaseBlock()) return;
            // The normal drops are cleared and replaced by one newly built item tagged
            // "mobile-case-block", which onCaseBlockPlace accepts again as a mobile case block.
            blockDropItemEvent.getItems().clear();

            final Material material = getMaterialOrBarrier(SettingsConfigValues.CASE_BLOCKS_MOBILE_ITEM_MATERIAL.toUpperCase());
            // Display name and lore are parsed with MiniMessage and have italic switched off,
            // because custom item names and lore are otherwise shown in italics.
            final ItemBuilder itemBuilder = new ItemBuilder(material, 1)
                    .setDisplayName(MiniMessage.miniMessage().deserialize(SettingsConfigValues.CASE_BLOCKS_MOBILE_ITEM_DISPLAY_NAME)
                            .decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE));

            itemBuilder.setLore(SettingsConfigValues.CASE_BLOCKS_MOBILE_ITEM_LORE.stream()
                    .map(line -> MiniMessage.miniMessage().deserialize(line).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE))
                    .toList());

            if (SettingsConfigValues.CASE_BLOCKS_MOBILE_ITEM_GLOWING) {
                itemBuilder.setGlowing();
            }
            // The item is dropped at the block's location only when that location has a world;
            // otherwise a warning is logged and nothing is dropped.
            final World world = blockLocation.getWorld();
            if (world == null) {
                Debug.warn("(CaseBlockListener) The world of a BlockDropItemEvent is somehow null");
                return;
            }
            world.dropItem(blockLocation, itemBuilder.setSecret("mobile-case-block").build());
        });
    }

    @EventHandler
    public void onPistonExtend(final BlockPistonExtendEvent blockPistonExtendEvent) {
        // Combining with isCancelled keeps a cancellation already set by another listener; any
        // case block among the blocks being moved cancels the whole piston move.
        blockPistonExtendEvent.setCancelled(blockPistonExtendEvent.isCancelled() || movesCaseBlock(blockPistonExtendEvent.getBlocks()));
    }

    @EventHandler
    public void onPistonRetract(final BlockPistonRetractEvent blockPistonRetractEvent) {
        blockPistonRetractEvent.setCancelled(blockPistonRetractEvent.isCancelled() || movesCaseBlock(blockPistonRetractEvent.getBlocks()));
    }

    @EventHandler
    public void onEntityExplosion(final EntityExplodeEvent entityExplodeEvent) {
        // The entire explosion is cancelled, so no block in it is destroyed, rather than only the
        // case block being left out of the list.
        entityExplodeEvent.setCancelled(entityExplodeEvent.isCancelled() || explodesCaseBlock(entityExplodeEvent.blockList()));
    }

    @EventHandler
    public void onBlockExplosion(final BlockExplodeEvent blockExplodeEvent) {
        blockExplodeEvent.setCancelled(blockExplodeEvent.isCancelled() || explodesCaseBlock(blockExplodeEvent.blockList()));
    }

    private boolean movesCaseBlock(final List<Block> blockList) {
        return blockList.stream().anyMatch(block -> CaseBlocksManager.getCaseBlock(block.getLocation()).isPresent());
    }

    private boolean explodesCaseBlock(final List<Block> blockList) {
        return blockList.stream().anyMatch(block -> CaseBlocksManager.getCaseBlock(block.getLocation()).isPresent());
    }

    /**
     * Material.getMaterial returns null for an unknown name, and this turns that into BARRIER;
     * callers also upper-case the name before passing it in.
     */
    private Material getMaterialOrBarrier(final String name) {
        return Optional.ofNullable(Material.getMaterial(name.toUpperCase())).orElse(Material.BARRIER);
    }
}
