package net.pelvenex.caseapi.events;

import java.util.UUID;

import net.pelvenex.caseapi.models.Case;
import net.pelvenex.caseapi.models.CaseReward;

/**
 * This event is called when a player successfully finishes an opening process and has received the
 * reward. It has no cancel flag, since the reward has already been handed out.
 */
public class CaseOpenCompleteEvent {

    private final UUID playerUuid;
    private final Case crate;
    private final CaseReward caseReward;

    public CaseOpenCompleteEvent(UUID playerUuid, Case crate, CaseReward caseReward) {
        this.playerUuid = playerUuid;
        this.crate = crate;
        this.caseReward = caseReward;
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

}
