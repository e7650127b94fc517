/*
 * Runs a case-opening spin in a menu, where a strip of reward items scrolls through the second row
 * until a winner chosen in advance sits in its centre slot, and then a finish callback runs. start
 * builds the item strip off the main thread, using each reward's chance as its weight. It then
 * switches to the main thread to create, fill and open the menu, and hands over to spinItems,
 * which reschedules itself with growing delays. skip may be called from any thread: the loop stops
 * at its next step and the winner is put in place. Each animation registers itself in the shared
 * per-player map when it is constructed, and removes itself when it finishes or fails.
 */
package net.pelvenex.caseopening.animations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.pelvenex.caseapi.events.FailedCaseOpenEvent;
import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.cases.CaseImpl;
import net.pelvenex.caseopening.cases.rewards.CaseRewardImpl;
import net.pelvenex.caseopening.configs.objects.MenuItem;
import net.pelvenex.caseopening.configs.values.MenuConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.inventories.CustomInventoryHolder;
import net.pelvenex.caseopening.utils.itemstack.ItemBuilder;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CaseSpinAnimation {

  /**
   * Shared across threads, so each player's list is synchronized. Finished entries are removed
   * from a player's list, but the player key itself never is.
   */
  public static final Map<Player, List<CaseSpinAnimation>> caseSpinAnimations =
      new ConcurrentHashMap<>();

  private final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();

  private final Player player;
  private final CaseImpl crate;
  private final CaseRewardImpl winningCaseReward;
  /**
   * Volatile so that a skip set on another thread is seen by the next scheduled step that reads
   * it.
   */
  private volatile boolean skipAnimation;

  /**
   * Registers the animation at once, so it is in the map even before start runs. It leaves the map
   * only when spinItems finishes or handleFailure runs.
   */
  public CaseSpinAnimation(Player player, CaseImpl crate, CaseRewardImpl winningCaseReward) {
    this.player = player;
    this.crate = crate;
    this.winningCaseReward = winningCaseReward;
    this.skipAnimation = false;

    // computeIfAbsent is atomic on ConcurrentHashMap, so two animations created together for one
    // player share a single list.
    caseSpinAnimations
        .computeIfAbsent(player, p -> Collections.synchronizedList(new ArrayList<>()))
        .add(this);
  }

  public void skip() {
    this.skipAnimation = true;
  }

  /**
   * Returns at once. The consumer is given null and runs on the main thread once the strip stops,
   * before the finish-only menu items are placed.
   */
  public void start(
      List<CaseRewardImpl> availableCaseRewards, Consumer<Void> whenFinishedConsumer) {
    Bukkit.getScheduler()
        .runTaskAsynchronously(
            plugin,
            () -> {
              try {
                // Iteration bounds are the configured tick durations divided by 4. For example,
                // 100 and 200 ticks give 25 and 50, so targetPosition is drawn from 25 to 50
                // inclusive. A max below the min makes nextInt throw, which ends in handleFailure.
                int minIterations =
                    (int) (MenuConfigValues.CASE_SPIN_MENU_SPIN_DURATION_MIN_TICKS / 4);
                int maxIterations =
                    (int) (MenuConfigValues.CASE_SPIN_MENU_SPIN_DURATION_MAX_TICKS / 4);
                int targetPosition =
                    minIterations
                        + ThreadLocalRandom.current().nextInt(maxIterations - minIterations + 1);

                // Prefix sums of the chances, used as a weighted lookup table. Chances 50, 30 and
                // 20 give [50, 80, 100] with a sum of 100.
                double[] cumulative = new double[availableCaseRewards.size()];
                double sum = 0.0;
                for (int i = 0; i < availableCaseRewards.size(); i++) {
                  sum += availableCaseRewards.get(i).getChance();
                  cumulative[i] = sum;
                }

                // The strip holds targetPosition + 9 items, so the nine-item window at offset
                // targetPosition is always full. Index targetPosition + 4 is the centre of that
                // final window.
                List<ItemStack> spinningItems = new ArrayList<>(targetPosition + 9);
                for (int i = 0; i < targetPosition + 9; i++) {
                  // the winning item ends up in the middle of the visible row when the spin stops
                  if (i == targetPosition + 4) {
                    spinningItems.add(winningCaseReward.getItemStack());
                  } else {
                    // The draw lies in [0, sum). A miss gives -(insertion point) - 1, which is
                    // turned back into the first cumulative value at or above the draw. A draw of
                    // 65 returns -2, so the index is 1, the 30-chance reward. A sum of zero or
                    // less makes nextDouble throw.
                    int index =
                        Arrays.binarySearch(cumulative, ThreadLocalRandom.current().nextDouble(sum));
                    if (index < 0) {
                      index = -index - 1;
                    }
                    // Keeps the index inside the list if the search points past the last entry.
                    if (index >= availableCaseRewards.size()) {
                      index = availableCaseRewards.size() - 1;
                    }
                    spinningItems.add(availableCaseRewards.get(index).getItemStack());
                  }
                }

                // Inventory creation and opening are moved back onto the main thread, since only
                // the strip needed building asynchronously.
                Bukkit.getScheduler()
                    .runTask(
                        plugin,
                        () -> {
                          try {
                            // The holder id "case-spin:" plus the case id marks this menu as a
                            // spin menu for that case.
                            Inventory inventory =
                                Bukkit.createInventory(
                                    new CustomInventoryHolder("case-spin:" + crate.getCaseId()),
                                    MenuConfigValues.CASE_SPIN_MENU_SIZE,
                                    MiniMessage.miniMessage()
                                        .deserialize(
                                            MenuConfigValues.CASE_SPIN_MENU_TITLE.replace(
                                                "{case_name}", crate.getDisplayName())));

                            // Glass fills every slot first, so the configured menu items placed
                            // next overwrite it.
                            if (MenuConfigValues.CASE_SPIN_MENU_GLASS_ENABLED) {
                              for (int i = 0; i < inventory.getSize(); i++) {
                                inventory.setItem(
                                    i,
                                    ItemBuilder.getGlassById(
                                        MenuConfigValues.CASE_SPIN_MENU_GLASS_ID));
                              }
                            }

                            // Only items the player has permission for and that are not
                            // finish-only are placed now. The finish-only ones are added when the
                            // spin ends.
                            for (MenuItem menuItem : MenuConfigValues.CASE_SPIN_MENU_ITEMS) {
                              if (!menuItem.hasRequiredPermission(player)
                                  || menuItem.doesOnlyAppearAfterFinish()) {
                                continue;
                              }

                              ItemStack itemStack = menuItem.getItemStack();
                              for (int slot : menuItem.getSlots()) {
                                inventory.setItem(slot, itemStack);
                              }
                            }

                            player.openInventory(inventory);
                            spinItems(inventory, spinningItems, targetPosition, whenFinishedConsumer);
                          } catch (Exception e) {
                            handleFailure(e);
                          }
                        });
              } catch (Exception e) {
                // Failures on the async thread are passed to the main thread, because
                // handleFailure closes the inventory and fires an event.
                Bukkit.getScheduler().runTask(plugin, () -> handleFailure(e));
              }
            });
  }

  /**
   * One Runnable reschedules itself until the spin ends. current and tickDelay are one-element
   * arrays so the anonymous class can change them between runs.
   */
  private void spinItems(
      Inventory inventory,
      List<ItemStack> items,
      int targetPosition,
      Consumer<Void> whenFinishedConsumer) {
    int[] current = {0};
    long[] tickDelay = {2};
    Bukkit.getScheduler()
        .runTaskLater(
            plugin,
            new Runnable() {
              @Override
              public void run() {
                // Shows items[current .. current + 8] in slots 9 to 17, the second row.
                for (int i = 0; i < 9; i++) {
                  int index = current[0] + i;
                  if (index < items.size()) {
                    inventory.setItem(9 + i, items.get(index));
                  }
                }

                // The loop steps until current equals targetPosition. The run at that point draws
                // the window that puts the winner in slot 13 and then falls through to the finish.
                if (current[0] < targetPosition && !skipAnimation) {
                  if (MenuConfigValues.CASE_SPIN_MENU_SOUNDS_SPIN != null) {
                    player.playSound(
                        player.getLocation(), MenuConfigValues.CASE_SPIN_MENU_SOUNDS_SPIN, 1, 1);
                  }

                  // Delay thresholds are fractions of targetPosition. With 40, steps 1 to 12 wait
                  // 2 ticks, 13 to 20 wait 4, 21 to 28 wait 6, 29 to 34 wait 8, and 35 to 40 wait
                  // 12.
                  current[0]++;

                  // slow down the spin as it approaches the target position
                  if (current[0] > targetPosition * 0.85) {
                    tickDelay[0] = 12;
                  } else if (current[0] > targetPosition * 0.70) {
                    tickDelay[0] = 8;
                  } else if (current[0] > targetPosition * 0.50) {
                    tickDelay[0] = 6;
                  } else if (current[0] > targetPosition * 0.30) {
                    tickDelay[0] = 4;
                  } else {
                    tickDelay[0] = 2;
                  }

                  // Schedules this same Runnable again, so the counters carry over.
                  Bukkit.getScheduler().runTaskLater(plugin, this, tickDelay[0]);
                  return;
                }

                // On skip, the window may still show an earlier position, so only the centre slot
                // is replaced with the winner.
                if (skipAnimation) {
                  inventory.setItem(4 + 9, winningCaseReward.getItemStack());
                }

                // Runs before the finish-only items are placed and before the animation leaves the
                // map.
                whenFinishedConsumer.accept(null);

                for (MenuItem menuItem : MenuConfigValues.CASE_SPIN_MENU_ITEMS) {
                  if (!menuItem.hasRequiredPermission(player)
                      || !menuItem.doesOnlyAppearAfterFinish()) {
                    continue;
                  }

                  ItemStack itemStack = menuItem.getItemStack();
                  for (int slot : menuItem.getSlots()) {
                    inventory.setItem(slot, itemStack);
                  }
                }

                // Removes only this entry; the player's key and list stay in the map.
                List<CaseSpinAnimation> caseSpinAnimationList =
                    caseSpinAnimations.get(player);
                if (caseSpinAnimationList != null) {
                  caseSpinAnimationList.remove(CaseSpinAnimation.this);
                }
              }
            },
            tickDelay[0]);
  }

  /**
   * Closes the menu, fires the failed-open event, logs the error and unregisters the animation.
   * Both callers run it on the main thread.
   */
  private void handleFailure(Exception ex) {
    player.closeInventory();
    plugin
        .getCaseManager()
        .callFailedCaseOpenEvent(new FailedCaseOpenEvent(player.getUniqueId(), crate));
    Debug.error(
        "(CaseSpinAnimation) Animation for case '" + crate.getCaseId() + "' failed: " + ex);

    List<CaseSpinAnimation> caseSpinAnimationList = caseSpinAnimations.get(player);
    if (caseSpinAnimationList != null) {
      caseSpinAnimationList.remove(this);
    }
  }
}
