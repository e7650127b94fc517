/*
 * Tells whether a player's main inventory has too little room for the items about to be handed
 * out.
 */
package net.pelvenex.caseopening.utils;

import net.pelvenex.caseopening.animations.CaseSpinAnimation;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class PlayerInventoryUtil {

    public static boolean hasTooFewFreeSlots(Player player, int neededFreeSlots) {
        PlayerInventory inventory = player.getInventory();
        int freeSlots = 0;

        // Indices 0 to 35 cover the hotbar and main storage; armor and off-hand slots are not
        // counted.
        for (int i = 0; i < 36; i++) {
            ItemStack itemStack = inventory.getItem(i);
            if (itemStack == null || itemStack.getType().isAir())
                freeSlots++;
        }

        // Each entry in the player's caseSpinAnimations value raises the requirement by one. For
        // example, 3 free slots with 1 needed and 2 entries gives 3 < 3, which is false.
        return freeSlots < neededFreeSlots + (CaseSpinAnimation.caseSpinAnimations.containsKey(player) ? CaseSpinAnimation.caseSpinAnimations.get(player).size() : 0);
    }

}
