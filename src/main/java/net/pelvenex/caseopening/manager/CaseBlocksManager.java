package net.pelvenex.caseopening.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.cases.CaseBlock;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitTask;

/**
 * Static cache of case blocks per world and their hologram armor stands. The maps are plain
 * HashMaps and are changed only inside main-thread callbacks.
 */
public class CaseBlocksManager {

    private static final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();

    // Each world has its own case blocks
    private static final Map<World, HashSet<CaseBlock>> caseBlocks = new HashMap<>();

    /**
     * Keyed by block location so the stands can be found again when the block is removed.
     */
    private static final Map<Location, List<ArmorStand>> holograms = new HashMap<>();

    private static BukkitTask particleTask = null;


    public static void addCaseBlock(CaseBlock caseBlock) {
        // Cache and hologram change only after the save completes normally; the main-thread
        // executor is needed because spawning entities must happen there.
        plugin.getStorage().saveCaseBlock(caseBlock).thenAcceptAsync(unused -> {
            caseBlocks.computeIfAbsent(caseBlock.getBlock().getWorld(), w -> new HashSet<>()).add(caseBlock);

            if (caseBlock.isWithHologram()) {
                spawnHologram(caseBlock);
            }
        }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    public static void removeCaseBlock(CaseBlock caseBlock) {
        plugin.getStorage().deleteCaseBlock(caseBlock).thenAcceptAsync(unused -> {
            // Delete holograms, instead of using hasHologram boolean, this will just choose an empty list if not in map
            Location location = caseBlock.getBlock().getLocation();

            holograms.getOrDefault(location, Collections.emptyList()).forEach(Entity::remove);
            holograms.remove(location);

            // Remove case block from cache
            Set<CaseBlock> caseBlocksInWorld = caseBlocks.get(location.getWorld());
            if (caseBlocksInWorld != null) {
                caseBlocksInWorld.remove(caseBlock);
            }
        }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    public static Optional<CaseBlock> getCaseBlock(Location location) {
        // A world that is not loaded yet yields an empty result instead of null.
        return caseBlocks.getOrDefault(location.getWorld(), new HashSet<>()).stream()
                .filter(cb -> cb.getBlock().getLocation().equals(location))
                .findFirst();
    }

    /**
     * Loads all case blocks asynchronously and spawns their holograms
     */
    public static void loadCaseBlocks(World world) {
        // Each world is loaded once; later calls for a cached world do nothing.
        if (caseBlocks.containsKey(world)) {
            return;
        }

        plugin.getStorage().loadAllCaseBlocks(world.getName()).thenAcceptAsync(loadedCaseBlocks -> {
            // Spawn all holograms that belong to the case blocks
            loadedCaseBlocks.forEach(caseBlock -> {
                if (caseBlock.isWithHologram()) {
                    spawnHologram(caseBlock);
                }
            });

            caseBlocks.put(world, loadedCaseBlocks);

            // Restart particle task, so every world's case blocks are being checked if they have particles
            startParticleTask();
        }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    /**
     * Only the stands are removed; cached case blocks stay, so holograms can be spawned again.
     */
    public static void removeAllHolograms() {
        for (List<ArmorStand> armorStands : holograms.values()) {
            armorStands.forEach(Entity::remove);
        }
        holograms.clear();
    }

    private static void startParticleTask() {
        // Cancelling first keeps exactly one particle timer running.
        if (particleTask != null) {
            particleTask.cancel();
        }

        // Spawn particles for existing cases at set interval
        particleTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {

            for (HashSet<CaseBlock> caseBlocksHashset : caseBlocks.values()) {
                for (CaseBlock caseBlock : caseBlocksHashset) {
                    if (caseBlock.isWithParticles() && caseBlock.getParticles() != null) {
                        // Top centre of the block, e.g. block (10, 64, -3) gives (10.5, 65, -2.5).
                        Location location = caseBlock.getBlock().getLocation().clone().add(0.5, 1, 0.5);

                        // No particles for blocks in chunks that are not loaded. The check takes the
                        // chunk coordinates, since getting the chunk itself would load it.
                        if (!location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                            continue;
                        }

                        World world = location.getWorld();
                        if (world == null) {
                            Debug.warn("(CaseBlocksManager -> Scheduler) The world of a case block's location is somehow null");
                            continue;
                        }
                        caseBlock.getBlock().getWorld().spawnParticle(caseBlock.getParticles(), location, 5, 0.3, 0.2, 0.3, 0.01);
                    }
                }
            }

        }, 0L, SettingsConfigValues.CASE_BLOCKS_PARTICLE_TICK_INTERVAL);
    }

    private static void spawnHologram(CaseBlock caseBlock) {
        // Spawn first hologram above the block
        Location base = caseBlock.getBlock().getLocation().clone().add(0.5, 1.5, 0.5);
        List<ArmorStand> armorStands = new ArrayList<>();
        World world = base.getWorld();
        List<String> lines = caseBlock.getHologramContent();

        if (world == null) {
            Debug.warn("(CaseBlocksManager) The world of a case block's location is somehow null");
            return;
        }

        for (int i = 0; i < lines.size(); i++) {
            // If it has multiple lines, each following line is placed a bit lower than the previous one
            // This allows for spawning multiple holograms in a vertical line above said case block
            ArmorStand stand = world.spawn(base.clone().add(0, -0.25 * i, 0),  ArmorStand.class);
            stand.customName(MiniMessage.miniMessage().deserialize(lines.get(i)));
            // Invisible, gravity-free small markers so only the name text shows, and they do not
            // despawn when players leave.
            stand.setRemoveWhenFarAway(false);
            stand.setCustomNameVisible(true);
            stand.setVisible(false);
            stand.setGravity(false);
            stand.setMarker(true);
            stand.setSmall(true);

            armorStands.add(stand);
        }

        // Keyed by the block location so both removal methods can find the stands.
        holograms.put(caseBlock.getBlock().getLocation(), armorStands);
    }
}
