/*
 * Carries the player's UUID and the Case for an opening that is about to start. Both are fixed at
 * construction, while a cancel flag starts false and can be changed any number of times through
 * setCancelled.
 */
package net.pelvenex.caseapi.events;

import java.util.UUID;

import net.pelvenex.caseapi.models.Case;

/**
 * This event is called when a case is to be opened.
 */
public class CaseOpenEvent {

    private final UUID playerUuid;
    private final Case crate;
    private boolean isCancelled;

    public CaseOpenEvent(UUID playerUuid, Case crate) {
        this.playerUuid = playerUuid;
        this.crate = crate;
        this.isCancelled = false;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public Case getCase() {
        return crate;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

}
