// Stand-in for Bukkit's BlockData: the state of a placed block.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {

    Material getMaterial();

    BlockData clone();
}
