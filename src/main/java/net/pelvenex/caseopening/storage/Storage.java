/*
 * Declares the persistence operations for player data, cases and case blocks that each storage
 * backend implements. Every operation except creating tables and closing connections returns a
 * CompletableFuture, so callers chain on the results instead of waiting for them. Case blocks are
 * loaded for a single world, given by name.
 */
package net.pelvenex.caseopening.storage;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.pelvenex.caseopening.cases.CaseBlock;
import net.pelvenex.caseopening.cases.CaseImpl;
import net.pelvenex.caseopening.players.PlayerData;

public interface Storage {

    void createTables();

    CompletableFuture<Void> savePlayerData(PlayerData playerData);

    CompletableFuture<PlayerData> loadPlayerData(UUID playerUuid);

    CompletableFuture<Integer> loadTotalCasesOpened();

    CompletableFuture<Void> saveCase(CaseImpl caseImpl);

    CompletableFuture<List<CaseImpl>> loadAllCases();

    CompletableFuture<List<String>> loadAllCaseIds();

    CompletableFuture<CaseImpl> loadCase(String caseId);

    CompletableFuture<CaseImpl> loadCaseByRawDisplayName(String rawDisplayName);

    CompletableFuture<Void> deleteCase(String caseId);

    CompletableFuture<HashSet<CaseBlock>> loadAllCaseBlocks(String world);

    CompletableFuture<Void> saveCaseBlock(CaseBlock caseBlock);

    CompletableFuture<Void> deleteCaseBlock(CaseBlock caseBlock);

    void closeConnections();

}
