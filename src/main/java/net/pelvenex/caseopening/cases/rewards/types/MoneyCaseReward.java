package net.pelvenex.caseopening.cases.rewards.types;

import net.pelvenex.caseapi.models.CaseRewardType;
import net.pelvenex.caseopening.cases.rewards.CaseRewardImpl;

import org.bukkit.inventory.ItemStack;

/**
 * Fixes the reward type to MONEY and keeps the amount of money next to the values CaseRewardImpl holds.
 */
public class MoneyCaseReward extends CaseRewardImpl {

    private final double moneyAmount;

    public MoneyCaseReward(double chance, ItemStack itemStack, boolean withBroadcastMessage, boolean limited, int maxDraws, int remainingDraws, double moneyAmount) {

        super(CaseRewardType.MONEY, chance, itemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
        this.moneyAmount = moneyAmount;

    }

    @Override
    public Double getMoneyAmount() {
        return moneyAmount;
    }

}
