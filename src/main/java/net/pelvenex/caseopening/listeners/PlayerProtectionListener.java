package net.pelvenex.caseopening.listeners;

import net.pelvenex.caseopening.animations.CaseSpinAnimation;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;

public class PlayerProtectionListener implements Listener {

    /*
     * Prevents players from picking up items while a case is spinning for them.
     */
    @EventHandler
    public void onItemPickUpAttempt(PlayerAttemptPickupItemEvent playerAttemptPickupItemEvent) {
        Player player = playerAttemptPickupItemEvent.getPlayer();

        if (!CaseSpinAnimation.caseSpinAnimations.containsKey(player)) {
            return;
        }

        // A player whose entry exists but is empty can pick items up; only a non-empty entry
        // blocks pickup.
        if (CaseSpinAnimation.caseSpinAnimations.get(player).isEmpty()) {
            return;
        }

        // The player is currently spinning, cancel the event
        playerAttemptPickupItemEvent.setCancelled(true);
    }
}
