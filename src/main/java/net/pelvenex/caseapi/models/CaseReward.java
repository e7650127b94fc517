package net.pelvenex.caseapi.models;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * getChance is the raw 0.00 to 100.00 value, while getWinChance applies a luck factor. isAvailable
 * ignores isLimited, so an availability check needs both: an unlimited reward counts as available
 * whatever isAvailable returns. getMaxDraws, getRemainingDraws and reduceRemainingDraws only mean
 * something when isLimited is true. The per-type getters return boxed Integer, Double and Long, so
 * unboxing them can throw on null. setIndex returns the reward so calls can be chained.
 */
public interface CaseReward {

    /**
     * Returns the type of this reward.
     */
    CaseRewardType getType();

    /**
     * Retrieves the calculated win chance considering the given luck factor.
     */
    double getWinChance(double luck);

    /**
     * Retrieves the chance of winning this reward (--> 0.00 - 100.00)
     */
    double getChance();

    /**
     * Returns the base64 of the item being used
     */
    String getItemStackBase64();

    /**
     * Whether a broadcast message is to be sent when winning
     */
    boolean isWithBroadcastMessage();

    /**
     * Returns the index of this reward in a case
     */
    int getIndex();

    /**
     * Sets the index of this reward
     */
    CaseReward setIndex(int index);

    /**
     * Checks whether the reward is limited or not
     */
    boolean isLimited();

    /**
     * Checks whether the reward is still available (but without checking whether the reward is unlimited)
     */
    boolean isAvailable();

    /**
     * Retrieves the maximum draws
     * Valid values only when {@link #isLimited()} is true
     */
    int getMaxDraws();

    /**
     * Returns the total remaining draws
     * Valid values only when {@link #isLimited()} is true
     */
    int getRemainingDraws();

    /**
     * Reduces the remaining draws by one
     * Does apply only when {@link #isLimited()} is true
     */
    void reduceRemainingDraws();

    /**
     * If the type is {@link CaseRewardType#GEMS}, returns the amount of gems
     */
    Integer getGemsAmount();

    /**
     * If the type is {@link CaseRewardType#MONEY}, returns the amount of money
     */
    Double getMoneyAmount();

    /**
     * If the type is {@link CaseRewardType#COMMAND}, returns the command without leading slash
     */
    String getCommand();

    /**
     * If the type is {@link CaseRewardType#PERMISSION}, returns the name of the permission
     */
    String getPermission();

    /**
     * If the type is {@link CaseRewardType#PERMISSION}, returns the raw duration of the permission
     */
    Long getRawPermissionDuration();

    /**
     * If the type is {@link CaseRewardType#PERMISSION}, returns the {@link DurationUnit}
     */
    DurationUnit getPermissionDurationUnit();

    /**
     * If the type is {@link CaseRewardType#PERMISSION}, returns the {@link Duration} of the permission
     */
    Duration getPermissionDuration();

    /**
     * Provides the rewards for the specified player
     * @param playerUuid UUID of the player for whom the reward is intended
     */
    CompletableFuture<Boolean> apply(UUID playerUuid);

}
