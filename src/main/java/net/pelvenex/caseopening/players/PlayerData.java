/*
 * Holds one player's gem balance, total cases opened and per-case counts in memory, with mutators
 * that refuse any change that would take a value below zero. Each refusal logs a warning through
 * Debug naming the player and leaves the value unchanged. toString builds a one-line summary.
 */
package net.pelvenex.caseopening.players;

import java.util.Map;
import java.util.UUID;

import net.pelvenex.caseopening.debug.Debug;

import org.bukkit.Bukkit;

public class PlayerData {

    private final UUID playerUuid;
    private int gems;
    private int casesOpened;
    /**
     * Maps case id to count. The map passed to the constructor is stored as given, so getCasesMap
     * and the case methods all read and change that same map.
     */
    private final Map<String, Integer> cases;

    public PlayerData(UUID playerUuid, int gems, int casesOpened, Map<String, Integer> casesMap) {
        this.playerUuid = playerUuid;
        this.gems = gems;
        this.casesOpened = casesOpened;
        this.cases = casesMap;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public int getGems() {
        return gems;
    }

    public void setGems(int amount) {
        if (amount < 0) {
            Debug.warn("(PlayerData) Attempted to set a negative amount of jewelry for " + Bukkit.getOfflinePlayer(playerUuid).getName());
            return;
        }
        this.gems = amount;
    }

    /**
     * Adds the amount as given, without the bounds checks that setGems and removeGems apply.
     */
    public void addGems(int amount) {
        this.gems += amount;
    }

    public void removeGems(int amount) {
        // With 5 gems, removeGems(7) only logs a warning and keeps 5, while removeGems(5) leaves
        // 0.
        if (gems < amount) {
            Debug.warn("(PlayerData) Attempted to remove more jewelry than available for " + Bukkit.getOfflinePlayer(playerUuid).getName());
            return;
        }
        this.gems -= amount;
    }

    public Map<String, Integer> getCasesMap() {
        return this.cases;
    }

    public int getCases(String caseId) {
        return this.cases.getOrDefault(caseId, 0);
    }

    public void setCases(String caseId, int amount) {
        if (amount < 0) {
            Debug.warn("(PlayerData) Attempted to set a negative amount of cases for " + Bukkit.getOfflinePlayer(playerUuid).getName() + " (" + caseId + ")");
            return;
        }
        this.cases.put(caseId, amount);
    }

    public void addCases(String caseId, int amount) {
        // merge inserts the amount for an id not yet in the map and otherwise adds to it, so
        // adding 2 and then 3 gives 5.
        this.cases.merge(caseId, amount, Integer::sum);
    }

    public void removeCases(String caseId, int amount) {
        // An id with no entry is ignored without a warning.
        if (!this.cases.containsKey(caseId))
            return;

        int oldAmount = this.cases.get(caseId);

        if (oldAmount < amount) {
            Debug.warn("(PlayerData) Attempted to remove more cases than available for " + Bukkit.getOfflinePlayer(playerUuid).getName() + " (" + caseId + ")");
            return;
        }

        // Removing all of a case leaves an entry holding 0 instead of deleting the key, so that
        // case still appears in toString.
        this.cases.replace(caseId, oldAmount - amount);
    }

    public int getCasesOpened() {
        return casesOpened;
    }

    public void incrementCasesOpened() {
        this.casesOpened++;
    }

    @Override
    public String toString() {
        // getName can return null for a player the server has never seen, hence the "Unknown"
        // fallback below.
        String playerName = Bukkit.getOfflinePlayer(playerUuid).getName();
        StringBuilder stringBuilder = new StringBuilder()
                .append("(PlayerData) ")
                .append("UUID: ")
                .append(playerUuid)
                .append(" | ")
                .append("Name: ")
                .append(playerName != null ? playerName : "Unknown")
                .append(" | ")
                .append("Gems: ")
                .append(gems)
                .append(" | ")
                .append("CasesOpened: ")
                .append(casesOpened)
                .append(" | ")
                .append("Cases: ");
        if (cases.isEmpty()) {
            stringBuilder.append("none");
        } else {
            cases.forEach((caseId, amount) ->
                    stringBuilder.append(amount).append("x ").append(caseId).append("; "));
            // Drops the "; " after the last entry, so "2x gold; 1x iron; " becomes "2x gold; 1x
            // iron".
            stringBuilder.setLength(stringBuilder.length() - 2);
        }
        return stringBuilder.toString();
    }

}
