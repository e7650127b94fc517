/*
 * Records a player's UUID and the Case whose opening failed. Both values are set once in the
 * constructor and only read afterwards, and there is no cancel flag.
 */
package net.pelvenex.caseapi.events;

import java.util.UUID;

import net.pelvenex.caseapi.models.Case;

public class FailedCaseOpenEvent {

    private final UUID playerUuid;
    private final Case crate;

    public FailedCaseOpenEvent(UUID playerUuid, Case crate) {
        this.playerUuid = playerUuid;
        this.crate = crate;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public Case getCase() {
        return crate;
    }

}
