/*
 * Holds the player, the case and the won reward for an announcement, all fixed at construction,
 * together with a message and a cancel flag that can still be changed afterwards.
 */
package net.pelvenex.caseapi.events;

import java.util.UUID;

import net.pelvenex.caseapi.models.Case;
import net.pelvenex.caseapi.models.CaseReward;

/**
 * This event is called when a reward is announced after a player successfully finishes an opening process.
 */
public class CaseRewardAnnounceEvent {

    private final UUID playerUuid;
    private final Case crate;
    private final CaseReward caseReward;
    /**
     * Unlike the other fields this one is not final, because setAnnounceMessage replaces it; any
     * value, including null, is stored as given.
     */
    private String announceMessage;
    /**
     * The constructor does not set this field, so it starts at the boolean default false.
     */
    private boolean isCancelled;

    public CaseRewardAnnounceEvent(UUID playerUuid, Case crate, CaseReward caseReward, String announceMessage) {
        this.playerUuid = playerUuid;
        this.crate = crate;
        this.caseReward = caseReward;
        this.announceMessage = announceMessage;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public Case getCase() {
        return crate;
    }

    public CaseReward getCaseReward() {
        return caseReward;
    }

    public String getAnnounceMessage() {
        return announceMessage;
    }

    public void setAnnounceMessage(String announceMessage) {
        this.announceMessage = announceMessage;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

}
