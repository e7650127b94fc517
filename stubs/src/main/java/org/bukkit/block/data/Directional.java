// Stand-in for Bukkit's Directional: block data that faces a side.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {

    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
