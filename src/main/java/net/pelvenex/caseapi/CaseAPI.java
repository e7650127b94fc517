package net.pelvenex.caseapi;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.pelvenex.caseapi.events.CaseOpeningEventListener;

/**
 * The service other plugins get through Bukkit's services manager. Gems are called jewelry here.
 */
public interface CaseAPI {

    /**
     * Checks whether a case with this ID exists
     */
    CompletableFuture<Boolean> caseExists(String id);

    /**
     * Opens the case for the online player without taking one of their cases
     */
    CompletableFuture<Boolean> openCaseWithoutRemove(UUID uuid, String id);

    /**
     * Opens the case for the online player and takes one of their cases
     */
    CompletableFuture<Boolean> openCaseWithRemove(UUID uuid, String id);

    /**
     * Opens the preview menu of the case for the online player
     */
    void openCasePreview(UUID uuid, String id);

    /**
     * Sets the amount of gems of the player
     */
    void setJewelry(UUID uuid, int amount);

    /**
     * Adds gems to the player
     */
    void addJewelry(UUID uuid, int amount);

    /**
     * Removes gems from the player
     */
    void removeJewelry(UUID uuid, int amount);

    /**
     * Sets the amount of cases with this ID the player owns
     */
    void setCases(UUID uuid, String caseId, int amount);

    /**
     * Adds cases with this ID to the player
     */
    void addCases(UUID uuid, String caseId, int amount);

    /**
     * Removes cases with this ID from the player
     */
    void removeCases(UUID uuid, String caseId, int amount);

    /**
     * Returns the amount of gems of the player
     */
    CompletableFuture<Integer> getJewelry(UUID uuid);

    /**
     * Returns the amount of cases with this ID the player owns
     */
    CompletableFuture<Integer> getPlayerCases(UUID uuid, String id);

    /**
     * Returns the number of cases opened on the server
     */
    CompletableFuture<Integer> getTotalCasesOpened();

    /**
     * Returns the number of cases the player has opened
     */
    CompletableFuture<Integer> getTotalCasesOpenedByPlayer(UUID uuid);

    /**
     * Registers a listener for the case opening events
     */
    void registerListener(CaseOpeningEventListener caseOpeningEventListener);

    /**
     * Unregisters a listener for the case opening events
     */
    void unregisterListener(CaseOpeningEventListener caseOpeningEventListener);

}
