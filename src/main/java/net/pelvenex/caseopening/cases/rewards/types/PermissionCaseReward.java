/*
 * Holds the permission reward: the permission string, a raw duration count and the unit that count
 * is in. The constructor sets all three once and the getters return them unchanged, except
 * getPermissionDuration, which hands the count and unit to DurationUtil to build a Duration.
 */
package net.pelvenex.caseopening.cases.rewards.types;

import java.time.Duration;

import net.pelvenex.caseapi.models.CaseRewardType;
import net.pelvenex.caseapi.models.DurationUnit;
import net.pelvenex.caseapi.utils.DurationUtil;
import net.pelvenex.caseopening.cases.rewards.CaseRewardImpl;

import org.bukkit.inventory.ItemStack;

/**
 * Fixes the reward type to PERMISSION and keeps the permission with its raw duration and unit. The
 * duration is only converted when asked for, so INFINITE gives Duration.ZERO.
 */
public class PermissionCaseReward extends CaseRewardImpl {

    private final String permission;

    /**
     * The count in durationUnit, kept as given. getRawPermissionDuration boxes it into a Long, so
     * unlike the CaseRewardImpl default it never returns null for this type.
     */
    private final long duration;

    private final DurationUnit durationUnit;

    public PermissionCaseReward(double chance, ItemStack itemStack, boolean withBroadcastMessage, boolean limited, int maxDraws, int remainingDraws, String permission, long duration, DurationUnit durationUnit) {

        super(CaseRewardType.PERMISSION, chance, itemStack, withBroadcastMessage, limited, maxDraws, remainingDraws);
        this.permission = permission;
        this.duration = duration;
        this.durationUnit = durationUnit;

    }

    @Override
    public String getPermission() {
        return permission;
    }

    @Override
    public Long getRawPermissionDuration() {
        return duration;
    }

    @Override
    public DurationUnit getPermissionDurationUnit() {
        return durationUnit;
    }

    @Override
    public Duration getPermissionDuration() {
        return DurationUtil.getDuration(duration, durationUnit);
    }

}
