// Stand-in for Bukkit's Block: one position of a world with its type and data.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {

    World getWorld();

    Location getLocation();

    Block getRelative(BlockFace face);

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);
}
