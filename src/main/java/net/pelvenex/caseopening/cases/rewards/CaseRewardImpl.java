package net.pelvenex.caseopening.cases.rewards;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.pelvenex.caseapi.models.CaseReward;
import net.pelvenex.caseapi.models.CaseRewardType;
import net.pelvenex.caseapi.models.DurationUnit;
import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.cases.CaseImpl;
import net.pelvenex.caseopening.utils.itemstack.Base64ItemStackConverter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds what every reward type shares. The per-type getters return null here and are overridden
 * only by the type they belong to.
 */
public abstract class CaseRewardImpl implements CaseReward {

    private final CaseRewardType type;

    private final double chance;

    private final ItemStack itemStack;

    private final boolean withBroadcastMessage;

    private final boolean limited;

    private final int maxDraws;

    private int remainingDraws;

    private int index;

    public CaseRewardImpl(CaseRewardType type, double chance, ItemStack itemStack, boolean withBroadcastMessage, boolean limited, int maxDraws, int remainingDraws) {
        this.type = type;
        this.chance = chance;
        this.itemStack = itemStack;
        this.withBroadcastMessage = withBroadcastMessage;
        this.limited = limited;
        this.maxDraws = maxDraws;
        this.remainingDraws = remainingDraws;
    }

    @Override
    public CaseRewardType getType() {
        return type;
    }

    /**
     * The luck factor is the total chance of all rewards taking part, so the result is this
     * reward's share of it on a 0 to 100 scale. For example, 30 of a total 60 gives 50.
     */
    @Override
    public double getWinChance(double luck) {
        return chance / luck * 100;
    }

    @Override
    public double getChance() {
        return chance;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public String getItemStackBase64() {
        return Base64ItemStackConverter.encode(itemStack);
    }

    @Override
    public boolean isWithBroadcastMessage() {
        return withBroadcastMessage;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public CaseReward setIndex(int index) {
        this.index = index;
        return this;
    }

    @Override
    public boolean isLimited() {
        return limited;
    }

    @Override
    public boolean isAvailable() {
        return remainingDraws > 0;
    }

    @Override
    public int getMaxDraws() {
        return maxDraws;
    }

    @Override
    public int getRemainingDraws() {
        return remainingDraws;
    }

    @Override
    public void reduceRemainingDraws() {
        if (limited) {
            remainingDraws--;
        }
    }

    @Override
    public Integer getGemsAmount() {
        return null;
    }

    @Override
    public Double getMoneyAmount() {
        return null;
    }

    @Override
    public String getCommand() {
        return null;
    }

    @Override
    public String getPermission() {
        return null;
    }

    @Override
    public Long getRawPermissionDuration() {
        return null;
    }

    @Override
    public DurationUnit getPermissionDurationUnit() {
        return null;
    }

    @Override
    public Duration getPermissionDuration() {
        return null;
    }

    /**
     * Hands out the reward on the main thread the way the end of a spin does, but without a case:
     * no failed-open event is fired and no alternative reward applies. An offline player gets
     * nothing and false.
     */
    @Override
    public CompletableFuture<Boolean> apply(UUID playerUuid) {
        CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();

        return CompletableFuture.supplyAsync(() -> {
            Player player = Bukkit.getPlayer(playerUuid);
            if (player == null || !player.isOnline()) {
                return false;
            }

            return CaseImpl.giveReward(null, player, this);
        }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

}
