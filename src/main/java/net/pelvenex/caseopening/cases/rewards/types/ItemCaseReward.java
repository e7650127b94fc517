/*
 * Defines a case reward of type ITEM that hands the chance, item, broadcast flag and draw-limit
 * values unchanged to the shared reward base class.
 */
package net.pelvenex.caseopening.cases.rewards.types;

import net.pelvenex.caseapi.models.CaseRewardType;
import net.pelvenex.caseopening.cases.rewards.CaseRewardImpl;

import org.bukkit.inventory.ItemStack;

public class ItemCaseReward extends CaseRewardImpl {

    public ItemCaseReward(double chance, ItemStack itemStack, boolean withBroadcastMessage, boolean limited, int maxDraws, int remainingDraws) {

        super(CaseRewardType.ITEM, chance, itemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);

    }

}
