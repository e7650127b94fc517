/*
 * Serves PlaceholderAPI requests under the caseopening identifier: a player's gems, opened cases
 * and owned count of one case ID, plus the server-wide total of opened cases. Player data and the
 * total are kept in timestamped entries that expire after the configured cache duration, and
 * expired entries are reloaded from storage. The constructor registers the expansion immediately,
 * so creating an instance is enough to make the placeholders available.
 */
package net.pelvenex.caseopening.hooks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.players.PlayerData;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * A PlaceholderAPI expansion.
 * <p>
 *     Player data and the total number of opened cases are cached for a configurable duration (in milliseconds).
 * </p>
 */
public class CaseOpeningPlaceholders extends PlaceholderExpansion {

    private final CaseOpeningPlugin plugin;
    /**
     * Holds one entry per UUID ever requested; reloads replace entries, and nothing here removes
     * them.
     */
    private final Map<UUID, TimedCache<PlayerData>> playerDataCache = new ConcurrentHashMap<>();
    /**
     * Starts at 0 with timestamp 0, so it counts as expired on the first request, which returns 0
     * and starts a load. Volatile so that the new entry written by the async callback is seen by
     * the reading thread.
     */
    private volatile TimedCache<Integer> totalCasesCache = new TimedCache<>(0, 0L);

    public CaseOpeningPlaceholders() {
        plugin = CaseOpeningPlugin.getInstance();
        register();
    }

    @Override
    public @NotNull String getIdentifier() {
        return "caseopening";
    }

    @Override
    public @NotNull String getName() {
        return "CaseOpening";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Sample Works";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginVersion();
    }

    @Override
    public String onRequest(final OfflinePlayer offlinePlayer, final @NotNull String params) {
        // Splitting on underscores turns "cases_gold" into ["cases","gold"], which returns the
        // player's count for case ID gold, while hyphenated names such as cases-opened stay one
        // token. A case ID containing an underscore yields three parts and returns an empty
        // string.
        final String[] args = params.split("_");
        // Without a player only the server-wide total can be resolved.
        if (offlinePlayer == null && !params.equalsIgnoreCase("total-cases-opened")) return "";

        if (args.length == 1) {
            return switch (args[0].toLowerCase()) {
                case "gems" -> String.valueOf(getCachedPlayerData(offlinePlayer.getUniqueId()).getGems());
                case "cases-opened" -> String.valueOf(getCachedPlayerData(offlinePlayer.getUniqueId()).getCasesOpened());
                case "total-cases-opened" -> String.valueOf(getCachedTotalCasesOpened());
                default -> "";
            };
        } else if (args.length == 2 && args[0].equalsIgnoreCase("cases")) {
            return String.valueOf(getCachedPlayerData(offlinePlayer.getUniqueId()).getCases(args[1]));
        }

        return "";
    }

    private PlayerData getCachedPlayerData(final UUID playerUuid) {
        // The first request for a UUID blocks until its data is loaded. The load is waited for
        // before compute, so the server thread holds no lock of the map while it waits.
        if (!playerDataCache.containsKey(playerUuid)) {
            playerDataCache.putIfAbsent(playerUuid, new TimedCache<>(plugin.getStorage().loadPlayerData(playerUuid).join(), System.currentTimeMillis()));
        }
        final TimedCache<PlayerData> cache = playerDataCache.compute(playerUuid, (uuid, existing) -> {
            if (existing == null || existing.isExpired()) {
                final CompletableFuture<PlayerData> future = plugin.getStorage().loadPlayerData(uuid);
                // The fresh value is put into the map by this async callback after the load
                // completes, outside the compute call.
                future.thenAcceptAsync(loadedPlayerData -> playerDataCache.put(uuid, new TimedCache<>(loadedPlayerData, System.currentTimeMillis())));
                // An expired entry is returned stale while the reload runs.
                return existing != null ? existing : new TimedCache<>(future.join(), System.currentTimeMillis());
            }
            return existing;
        });
        return cache.value;
    }

    private Integer getCachedTotalCasesOpened() {
        // An expired total starts a background load, and the current value, possibly stale, is
        // returned; the new value appears only on a later request.
        if (totalCasesCache.isExpired()) {
            plugin.getStorage().loadTotalCasesOpened().thenAcceptAsync(total -> totalCasesCache = new TimedCache<>(total, System.currentTimeMillis()));
        }
        return totalCasesCache.value;
    }

    private record TimedCache<T>(T value, long timestamp) {

        public boolean isExpired() {
            // The comparison is strictly greater-than: with a 5000 ms duration, an entry 5000 ms
            // old is still fresh, while one 5001 ms old has expired.
            return System.currentTimeMillis() - timestamp > SettingsConfigValues.PLACEHOLDER_API_CACHE_DURATION;
        }
    }
}
