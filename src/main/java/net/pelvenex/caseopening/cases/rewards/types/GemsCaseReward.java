package net.pelvenex.caseopening.cases.rewards.types;

import net.pelvenex.caseapi.models.CaseRewardType;
import net.pelvenex.caseopening.cases.rewards.CaseRewardImpl;

import org.bukkit.inventory.ItemStack;

/**
 * Fixes the reward type to GEMS and keeps the amount of gems next to the values CaseRewardImpl holds.
 */
public class GemsCaseReward extends CaseRewardImpl {

    private final int gemsAmount;

    public GemsCaseReward(double chance, ItemStack itemStack, boolean withBroadcastMessage, boolean limited, int maxDraws, int remainingDraws, int gemsAmount) {

        super(CaseRewardType.GEMS, chance, itemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
        this.gemsAmount = gemsAmount;

    }

    @Override
    public Integer getGemsAmount() {
        return gemsAmount;
    }

}
