/*
 * Implements CaseAPI on top of Storage: each query or change loads a case or player data
 * asynchronously and chains its work onto the returned CompletableFuture. Steps that touch players
 * or GUIs run through the Bukkit main thread executor. Gem and case count changes load, mutate and
 * save player data on whatever thread completes the load. Listeners are kept in registration order
 * and receive events in that order. For open and announce events, cancellation is read from the
 * event after the last listener has run.
 */
package net.pelvenex.caseopening.manager;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.pelvenex.caseapi.CaseAPI;
import net.pelvenex.caseapi.events.CaseOpenCompleteEvent;
import net.pelvenex.caseapi.events.CaseOpenEvent;
import net.pelvenex.caseapi.events.CaseOpeningEventListener;
import net.pelvenex.caseapi.events.CaseRewardAnnounceEvent;
import net.pelvenex.caseapi.events.FailedCaseOpenEvent;
import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.inventories.GUIManager;
import net.pelvenex.caseopening.players.PlayerData;
import net.pelvenex.caseopening.storage.Storage;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CaseManager implements CaseAPI {

    private final CaseOpeningPlugin plugin;
    private final Storage storage;

    /**
     * LinkedHashSet keeps dispatch in registration order, and registering an equal listener twice
     * has no effect.
     */
    private final LinkedHashSet<CaseOpeningEventListener> listeners;

    public CaseManager() {
        this.plugin = CaseOpeningPlugin.getInstance();
        // The Storage reference is read once here and used by every method below, except the
        // nested player data load in openCaseWithoutRemove.
        this.storage = plugin.getStorage();
        this.listeners = new LinkedHashSet<>();
    }

    @Override
    public CompletableFuture<Boolean> caseExists(String id) {
        // True only when loadCase completes with a non-null case; a failed load leaves the
        // returned future exceptional.
        return this.storage.loadCase(id).thenApply(Objects::nonNull);
    }

    /*
    Used for opening cases without removing the case from the player's case amount
     */
    @Override
    public CompletableFuture<Boolean> openCaseWithoutRemove(UUID uuid, String id) {
        // The result is true as soon as the case exists and the player is online; player data is
        // loaded and the case opened in a later main-thread step, after the caller has the answer.
        return this.storage.loadCase(id)
                .thenApplyAsync(crate -> {
                    if (crate == null) {
                        return false;
                    }

                    // This stage runs on the main thread, so the online check and the player
                    // lookup happen there.
                    Player player = Bukkit.getPlayer(uuid);
                    if (player == null || !player.isOnline()) {
                        return false;
                    }

                    // This uses the plugin's current storage, not the reference captured in the
                    // constructor.
                    this.plugin.getStorage().loadPlayerData(player.getUniqueId()).thenAcceptAsync(playerData -> {
                                crate.open(player, playerData, true);
                            }
                            , Bukkit.getScheduler().getMainThreadExecutor(this.plugin));
                    return true;
                }, Bukkit.getScheduler().getMainThreadExecutor(this.plugin));
    }

    /*
    Used for opening cases associated with the player's case amount
     */
    @Override
    public CompletableFuture<Boolean> openCaseWithRemove(UUID uuid, String id) {
        // Player data is loaded before the case, and thenComposeAsync flattens the inner future so
        // the caller gets one Boolean.
        return this.storage.loadPlayerData(uuid)
                .thenComposeAsync(playerData -> {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player == null || !player.isOnline()) {
                        return CompletableFuture.completedFuture(false);
                    }

                    // The count is read before the case load starts, so the check below uses this
                    // snapshot.
                    int currentAmount = playerData.getCases(id);
                    return this.storage.loadCase(id)
                            .thenApplyAsync(crate -> {
                                if (crate == null) {
                                    return false;
                                }

                                // For example, a count of 0 with direct buying and the confirm
                                // menu both enabled opens the confirm menu and returns false;
                                // every branch here returns false because no case is opened in
                                // this method.
                                if (currentAmount <= 0) {
                                    if (SettingsConfigValues.DIRECTLY_BUY_CASE_ENABLED) {
                                        if (SettingsConfigValues.DIRECTLY_BUY_CASE_WITH_CONFIRM_MENU) {
                                            GUIManager.openConfirmCaseBuyMenu(player, crate, true);
                                        } else {
                                            CasePurchaseManager.handleDirectCasePurchase(player, crate.getCaseId(), crate.getPrice(), true, MessagesUtil.getComponent("prefix"));
                                        }
                                    } else {
                                        player.sendMessage(MessagesUtil.getComponent("prefix").append(MessagesUtil.getComponent("open-case.no-cases")));
                                    }
                                    return false;
                                }

                                // Only the count is checked here; this method changes no stored
                                // count itself and passes the loaded player data to open.
                                crate.open(player, playerData, false);
                                return true;
                            }, Bukkit.getScheduler().getMainThreadExecutor(this.plugin));
                }, Bukkit.getScheduler().getMainThreadExecutor(this.plugin));
    }

    @Override
    public void openCasePreview(UUID uuid, String id) {
        // The player is resolved on the calling thread before the load, and that same object is
        // used later in the main-thread callback.
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            return;
        }

        this.storage.loadCase(id).thenAcceptAsync(crate -> {
                    if (crate == null) {
                        return;
                    }

                    // A negative max page means there is nothing to show, so the player gets a
                    // message and no menu opens; otherwise the first page, 0, opens.
                    if (GUIManager.getMaxPage(crate) < 0) {
                        player.sendMessage(MessagesUtil.getComponent("prefix").append(MessagesUtil.getComponent("case-preview.no-rewards")));
                        return;
                    }

                    GUIManager.openCasePreviewMenu(player, crate, 0, true);
                },
                Bukkit.getScheduler().getMainThreadExecutor(this.plugin));
    }

    @Override
    public void setJewelry(UUID uuid, int amount) {
        // The set, add and remove methods return before the save; the save future is dropped, so
        // its failures do not reach the caller.
        this.storage.loadPlayerData(uuid).thenAccept(playerData -> {
            playerData.setGems(amount);
            this.storage.savePlayerData(playerData);
        });
    }

    @Override
    public void addJewelry(UUID uuid, int amount) {
        this.storage.loadPlayerData(uuid).thenAccept(playerData -> {
            playerData.addGems(amount);
            this.storage.savePlayerData(playerData);
        });
    }

    @Override
    public void removeJewelry(UUID uuid, int amount) {
        this.storage.loadPlayerData(uuid).thenAccept(playerData -> {
            playerData.removeGems(amount);
            this.storage.savePlayerData(playerData);
        });
    }

    @Override
    public void setCases(UUID uuid, String caseId, int amount) {
        this.storage.loadPlayerData(uuid).thenAccept(playerData -> {
            playerData.setCases(caseId, amount);
            this.storage.savePlayerData(playerData);
        });
    }

    @Override
    public void addCases(UUID uuid, String caseId, int amount) {
        this.storage.loadPlayerData(uuid).thenAccept(playerData -> {
            playerData.addCases(caseId, amount);
            this.storage.savePlayerData(playerData);
        });
    }

    @Override
    public void removeCases(UUID uuid, String caseId, int amount) {
        this.storage.loadPlayerData(uuid).thenAccept(playerData -> {
            playerData.removeCases(caseId, amount);
            this.storage.savePlayerData(playerData);
        });
    }

    @Override
    public CompletableFuture<Integer> getJewelry(UUID uuid) {
        // Each getter maps the loaded player data, so a failed load surfaces as an exceptional
        // future.
        return this.storage.loadPlayerData(uuid).thenApply(PlayerData::getGems);
    }

    @Override
    public CompletableFuture<Integer> getPlayerCases(UUID uuid, String id) {
        return this.storage.loadPlayerData(uuid).thenApply(playerData -> playerData.getCases(id));
    }

    @Override
    public CompletableFuture<Integer> getTotalCasesOpened() {
        return this.storage.loadTotalCasesOpened();
    }

    @Override
    public CompletableFuture<Integer> getTotalCasesOpenedByPlayer(UUID uuid) {
        return this.storage.loadPlayerData(uuid).thenApply(PlayerData::getCasesOpened);
    }

    @Override
    public void registerListener(CaseOpeningEventListener caseOpeningEventListener) {
        this.listeners.add(caseOpeningEventListener);
    }

    @Override
    public void unregisterListener(CaseOpeningEventListener caseOpeningEventListener) {
        this.listeners.remove(caseOpeningEventListener);
    }

    // Calls all the registered methods for that event
    public boolean callCaseOpenEvent(CaseOpenEvent caseOpenEvent) {
        // Cancellation is taken from the event after each listener, so a later listener can undo
        // an earlier cancel. If A cancels and B then uncancels, the result is false. With no
        // listeners the result is false even for an event that was already cancelled.
        boolean isCancelled = false;
        for (CaseOpeningEventListener listener : this.listeners) {
            listener.onCaseOpen(caseOpenEvent);
            isCancelled = caseOpenEvent.isCancelled();
        }
        return isCancelled;
    }

    /**
     * Complete and failed events report nothing back; every listener is called in order.
     */
    public void callCaseOpenCompleteEvent(CaseOpenCompleteEvent caseOpenCompleteEvent) {
        this.listeners.forEach(listener -> listener.onCaseOpenComplete(caseOpenCompleteEvent));
    }

    public void callFailedCaseOpenEvent(FailedCaseOpenEvent failedCaseOpenEvent) {
        this.listeners.forEach(listener -> listener.onFailedCaseOpen(failedCaseOpenEvent));
    }

    /**
     * Uses the same rule as callCaseOpenEvent: the last listener's view of the cancelled flag
     * decides the result.
     */
    public boolean callCaseRewardAnnounceEvent(CaseRewardAnnounceEvent caseRewardAnnounceEvent) {
        boolean isCancelled = false;
        for (CaseOpeningEventListener listener : this.listeners) {
            listener.onCaseRewardAnnounce(caseRewardAnnounceEvent);
            isCancelled = caseRewardAnnounceEvent.isCancelled();
        }
        return isCancelled;
    }
}
