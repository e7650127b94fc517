// Stand-in for Bukkit's Block: a position of a world, reading and writing the world's block data.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new StandInBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public Material getType() {
        return getBlockData().getMaterial();
    }

    @Override
    public void setType(Material type) {
        // Unlike Bukkit's setType, no physics update runs on this block or its neighbours.
        setBlockData(StandInBlockData.of(type));
    }

    @Override
    public BlockData getBlockData() {
        return world.blockData(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data.clone());
    }

    String position() {
        return x + " " + y + " " + z;
    }
}
