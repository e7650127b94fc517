package net.pelvenex.caseopening.cases.rewards.types;

import net.pelvenex.caseapi.models.CaseRewardType;
import net.pelvenex.caseopening.cases.rewards.CaseRewardImpl;

import org.bukkit.inventory.ItemStack;

/**
 * Fixes the reward type to COMMAND and keeps the command next to the values CaseRewardImpl holds.
 */
public class CommandCaseReward extends CaseRewardImpl {

    private final String command;

    public CommandCaseReward(double chance, ItemStack itemStack, boolean withBroadcastMessage, boolean limited, int maxDraws, int remainingDraws, String command) {

        super(CaseRewardType.COMMAND, chance, itemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
        this.command = command;

    }

    @Override
    public String getCommand() {
        return command;
    }

}
