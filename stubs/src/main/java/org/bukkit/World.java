// Stand-in for Bukkit's World: blocks, entities and particles.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends WorldInfo {

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    /** Whether the chunk at these chunk coordinates (block coordinates divided by 16) is loaded. */
    boolean isChunkLoaded(int x, int z);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    Item dropItem(Location location, ItemStack item);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
}
