/*
 * Holds one configured case and runs a full opening. open keeps only drawable rewards, may take
 * one case from the player's data, and continues on the main thread once that save completes.
 * proceedWithCaseOpening fires the open event, draws a winner by weighted chance and starts the
 * spin. The spin's finish callback then reduces limited stock, hands out the reward through
 * giveReward, sends the private and broadcast messages, counts the opening and fires the complete
 * event. Player data changed at the finish goes through updatePlayerData, which runs each
 * load-change-save under one class-wide lock.
 */
package net.pelvenex.caseopening.cases;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.pelvenex.caseapi.events.CaseOpenCompleteEvent;
import net.pelvenex.caseapi.events.CaseOpenEvent;
import net.pelvenex.caseapi.events.CaseRewardAnnounceEvent;
import net.pelvenex.caseapi.events.FailedCaseOpenEvent;
import net.pelvenex.caseapi.models.Case;
import net.pelvenex.caseapi.models.CaseReward;
import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.animations.CaseSpinAnimation;
import net.pelvenex.caseopening.cases.rewards.CaseRewardImpl;
import net.pelvenex.caseopening.cases.rewards.types.PermissionCaseReward;
import net.pelvenex.caseopening.configs.values.MenuConfigValues;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.hooks.LuckPermsManager;
import net.pelvenex.caseopening.hooks.VaultManager;
import net.pelvenex.caseopening.players.PlayerData;
import net.pelvenex.caseopening.storage.Storage;
import net.pelvenex.caseopening.utils.itemstack.Base64ItemStackConverter;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CaseImpl implements Case {

  private final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();
  private final GsonComponentSerializer gsonComponentSerializer =
      GsonComponentSerializer.gson();

  private final String caseId;

  private final String displayName;

  private final ItemStack itemStack;

  private final int price;

  private final boolean withGlowing;

  private final String permission;

  private final List<CaseRewardImpl> rewards;

  public CaseImpl(
      String caseId,
      String displayName,
      ItemStack itemStack,
      int price,
      boolean withGlowing,
      String permission,
      List<CaseRewardImpl> rewards) {
    this.caseId = caseId;
    this.displayName = displayName;
    // The clone stops later changes to the caller's stack from altering the case item.
    // getItemStack still returns this internal copy itself.
    this.itemStack = itemStack.clone();
    this.price = price;
    this.withGlowing = withGlowing;
    this.permission = permission;
    // The list is kept by reference and changed by addCaseReward and removeCaseReward, so it must
    // be mutable.
    this.rewards = rewards;
  }

  @Override
  public String getCaseId() {
    return caseId;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public ItemStack getItemStack() {
    return itemStack;
  }

  @Override
  public String getItemStackBase64() {
    return Base64ItemStackConverter.encode(itemStack);
  }

  @Override
  public int getPrice() {
    return price;
  }

  @Override
  public boolean isWithGlowing() {
    return withGlowing;
  }

  @Override
  public String getPermission() {
    return permission;
  }

  public List<CaseRewardImpl> getRewards() {
    return rewards;
  }

  /**
   * The index is set before the add, so it equals the new position. With three rewards, the new
   * one gets index 3.
   */
  public void addCaseReward(CaseRewardImpl caseReward) {
    caseReward.setIndex(rewards.size());

    rewards.add(caseReward);
  }

  /**
   * Rewards after the removed one shift down by one and are renumbered from index onwards.
   * Removing 1 from indices 0 to 3 turns the old 2 and 3 into 1 and 2. An index out of range
   * throws from List.remove.
   */
  public void removeCaseReward(int index) {
    rewards.remove(index);

    for (int i = index; i < rewards.size(); i++) {
      rewards.get(i).setIndex(i);
    }
  }

  public void open(Player player, PlayerData playerData, boolean withoutRemove) {
    // Unlimited rewards are always drawable; limited ones are drawable only while isAvailable
    // holds.
    List<CaseRewardImpl> possibleCaseRewards =
        rewards.stream().filter(reward -> !reward.isLimited() || reward.isAvailable()).toList();

    if (possibleCaseRewards.isEmpty()) {
      player.sendMessage(
          MessagesUtil.getComponent("prefix")
              .append(MessagesUtil.getComponent("open-case.no-rewards")));
      return;
    }

    // With withoutRemove, no case is taken and nothing is saved, so the opening continues at once
    // on the caller's thread.
    if (!withoutRemove) {
      playerData.removeCases(caseId, 1);
      // The spin starts only after the save future completes, and it runs on the main thread
      // through the scheduler's executor. If the future completes exceptionally, the continuation
      // does not run.
      plugin
          .getStorage()
          .savePlayerData(playerData)
          .thenAcceptAsync(
              unused -> proceedWithCaseOpening(player, possibleCaseRewards),
              Bukkit.getScheduler().getMainThreadExecutor(plugin));
    } else {
      proceedWithCaseOpening(player, possibleCaseRewards);
    }
  }

  private void proceedWithCaseOpening(Player player, List<CaseRewardImpl> possibleCaseRewards) {
    UUID playerUuid = player.getUniqueId();

    // A true result ends the opening before any reward is drawn.
    if (plugin.getCaseManager().callCaseOpenEvent(new CaseOpenEvent(playerUuid, this))) {
      return;
    }

    // randomValue lies in [0, 100), and pickReward compares it with the running sum of
    // getWinChance values.
    double randomValue = Math.random() * 100;
    double totalChance = getTotalChance(possibleCaseRewards);

    CaseRewardImpl winningCaseReward = pickReward(possibleCaseRewards, randomValue, totalChance);

    if (winningCaseReward == null) {
      plugin.getCaseManager().callFailedCaseOpenEvent(new FailedCaseOpenEvent(playerUuid, this));
      Debug.error(
          "(CaseImpl) Failed to pick a reward for case '"
              + getCaseId()
              + "': random value '"
              + randomValue
              + "' did not match any reward (player: "
              + player.getName()
              + ")");
      return;
    }

    // The winner is fixed here. The animation only draws its own filler items around it.
    new CaseSpinAnimation(player, this, winningCaseReward)
        .start(
            possibleCaseRewards,
            unused -> {
              if (MenuConfigValues.CASE_SPIN_MENU_SOUNDS_WIN != null) {
                player.playSound(player.getLocation(), MenuConfigValues.CASE_SPIN_MENU_SOUNDS_WIN, 1, 1);
              }

              // Limited stock is reduced and the case saved only when the spin finishes, not when
              // the winner is drawn.
              if (winningCaseReward.isLimited()) {
                winningCaseReward.reduceRemainingDraws();
                plugin.getStorage().saveCase(this);
              }

              ItemStack winningCaseRewardItemStack = winningCaseReward.getItemStack();

              // On false, no messages, count or complete event follow, but limited stock has
              // already been reduced and saved.
              if (!giveReward(this, player, winningCaseReward)) {
                return;
              }

              ComponentLike name;
              // Without a custom name, a translation key is built from the material. DIAMOND_SWORD
              // becomes item.minecraft.diamond_sword, and STONE, a block, becomes
              // block.minecraft.stone.
              if (winningCaseRewardItemStack.getItemMeta() == null
                  || !winningCaseRewardItemStack.getItemMeta().hasDisplayName()) {
                Material wonItemMaterial = winningCaseRewardItemStack.getType();
                name =
                    Component.translatable(
                        (wonItemMaterial.isBlock() ? "block.minecraft." : "item.minecraft.")
                            + wonItemMaterial.name().toLowerCase());
              } else {
                name = winningCaseRewardItemStack.displayName();
              }

              player.sendMessage(
                  MessagesUtil.getComponent("prefix")
                      .append(
                          MessagesUtil.getComponent("open-case.private-win-message")
                              .replaceText(
                                  TextReplacementConfig.builder()
                                      .matchLiteral("{name}")
                                      .replacement(name)
                                      .build())));

              if (winningCaseReward.isWithBroadcastMessage()) {
                // Listeners may change the message, so it is read back from the event afterwards.
                // A true result from the call skips the broadcast.
                CaseRewardAnnounceEvent caseRewardAnnounceEvent =
                    new CaseRewardAnnounceEvent(
                        playerUuid,
                        this,
                        winningCaseReward,
                        MessagesUtil.getRaw("open-case.broadcast-win-message"));
                if (!plugin
                    .getCaseManager()
                    .callCaseRewardAnnounceEvent(caseRewardAnnounceEvent)) {
                  // {player} is replaced in the raw text before MiniMessage parsing, and {name} is
                  // replaced in the parsed component.
                  Component broadcastMessage =
                      MiniMessage.miniMessage()
                          .deserialize(
                              caseRewardAnnounceEvent
                                  .getAnnounceMessage()
                                  .replace("{player}", player.getName()))
                          .replaceText(
                              TextReplacementConfig.builder()
                                  .matchLiteral("{name}")
                                  .replacement(name)
                                  .build());

                  if (SettingsConfigValues.PROXY_WIDE_REWARD_BROADCAST_ENABLED) {
                    sendProxyWideRewardAnnouncement(player, broadcastMessage);
                  } else {
                    for (Player targetPlayer : Bukkit.getOnlinePlayers()) {
                      targetPlayer.sendMessage(broadcastMessage);
                    }
                  }
                }
              }

              // The opened-cases count is saved asynchronously and is not awaited before the
              // complete event fires.
              updatePlayerData(playerUuid, PlayerData::incrementCasesOpened);

              plugin
                  .getCaseManager()
                  .callCaseOpenCompleteEvent(
                      new CaseOpenCompleteEvent(playerUuid, this, winningCaseReward));
            });
  }

  /**
   * Hands the reward to the player as the end of a spin does. Returns false when a money or
   * permission reward was not given or an alternative reward replaced it. crate is null for
   * CaseReward.apply: then no failed-open event is fired and no alternative reward applies.
   */
  public static boolean giveReward(CaseImpl crate, Player player, CaseRewardImpl winningCaseReward) {
    CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();
    UUID playerUuid = player.getUniqueId();
    ItemStack winningCaseRewardItemStack = winningCaseReward.getItemStack();

    // A one-element array, so that LuckPermsManager.setPermission can also set the stop flag.
    boolean[] shouldNotContinue = {false};
    switch (winningCaseReward.getType()) {
      // addItem returns the items that did not fit, and that result is not used.
      case ITEM -> player.getInventory().addItem(winningCaseRewardItemStack);
      // Gems are added after an asynchronous load, without waiting. The win messages may be
      // sent first.
      case GEMS ->
          updatePlayerData(
              playerUuid, gemsPlayerData -> gemsPlayerData.addGems(winningCaseReward.getGemsAmount()));
      case MONEY -> {
        EconomyResponse economyResponse =
            VaultManager.addMoney(player, winningCaseReward.getMoneyAmount());
        // A null response or a failed transaction stops the remaining steps of the opening.
        if (economyResponse == null || !economyResponse.transactionSuccess()) {
          shouldNotContinue[0] = true;
          if (crate != null) {
            plugin
                .getCaseManager()
                .callFailedCaseOpenEvent(new FailedCaseOpenEvent(playerUuid, crate));
          }

          Debug.error(
              "(CaseImpl) Failed to add money via Vault to the player '"
                  + player.getName()
                  + "': "
                  + (economyResponse == null
                      ? "null"
                      : economyResponse.errorMessage));
        }
      }
      case PERMISSION -> {
        try {
          LuckPermsManager.setPermission(
              crate, player, (PermissionCaseReward) winningCaseReward, shouldNotContinue);
        } catch (NoClassDefFoundError noClassDefFoundError) {
          shouldNotContinue[0] = true;
          if (crate != null) {
            plugin
                .getCaseManager()
                .callFailedCaseOpenEvent(new FailedCaseOpenEvent(playerUuid, crate));
          }
          Debug.error(
              "(CaseImpl) "
                  + player.getName()
                  + " has drawn a permission case reward, but the LuckPerms hook is not enabled");
        }
      }
      // Runs as the console, with both %player% and {player} replaced by the winner's name.
      case COMMAND ->
          Bukkit.dispatchCommand(
              Bukkit.getConsoleSender(),
              winningCaseReward
                  .getCommand()
                  .replace("%player%", player.getName())
                  .replace("{player}", player.getName()));
      default -> {
      }
    }

    return !shouldNotContinue[0];
  }

  /**
   * Loads, changes and saves the player's data under one lock, so a GEMS reward and the
   * opened-cases count of the same opening cannot overwrite each other's save.
   */
  private static void updatePlayerData(UUID playerUuid, Consumer<PlayerData> change) {
    Storage storage = CaseOpeningPlugin.getInstance().getStorage();
    // Runs on the common pool. The joins inside the lock keep that thread waiting until load and
    // save finish.
    CompletableFuture.runAsync(
        () -> {
          // The lock is shared by every case, so all such updates run one at a time.
          synchronized (CaseImpl.class) {
            PlayerData playerData = storage.loadPlayerData(playerUuid).join();
            change.accept(playerData);
            storage.savePlayerData(playerData).join();
          }
        });
  }

  private double getTotalChance(List<CaseRewardImpl> possibleCaseRewards) {
    double totalChance = 0;
    for (CaseReward reward : possibleCaseRewards) {
      totalChance += reward.getChance();
    }
    // A total of zero or less becomes 1, so getWinChance always gets a positive total.
    return totalChance <= 0 ? 1 : totalChance;
  }

  /**
   * Walks the rewards in order and returns the first whose running total reaches randomValue. With
   * win chances of 50, 30 and 20, a value of 65 passes 50 and stops at 80, so the second reward
   * wins. Returns null if the totals stay below randomValue.
   */
  private CaseRewardImpl pickReward(
      List<CaseRewardImpl> possibleRewards, double randomValue, double totalChance) {
    double cumulativeChance = 0;
    for (CaseRewardImpl reward : possibleRewards) {
      cumulativeChance += reward.getWinChance(totalChance);
      if (randomValue <= cumulativeChance) {
        return reward;
      }
    }
    return null;
  }

  // broadcasts the message to all servers behind the proxy via the BungeeCord channel
  private void sendProxyWideRewardAnnouncement(Player player, Component broadcastMessage) {
    // The payload is the subchannel "MessageRaw", the target "ALL", then the message as JSON. It
    // is sent through the winner's connection, which must be online to carry it.
    ByteArrayDataOutput byteArrayDataOutput = ByteStreams.newDataOutput();
    byteArrayDataOutput.writeUTF("MessageRaw");
    byteArrayDataOutput.writeUTF("ALL");
    byteArrayDataOutput.writeUTF(
        gsonComponentSerializer.serializeOr(broadcastMessage, "{\"text\":\"null\"}"));
    player.sendPluginMessage(plugin, "BungeeCord", byteArrayDataOutput.toByteArray());
  }
}
