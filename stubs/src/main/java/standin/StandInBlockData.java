// Stand-in for Bukkit's block data: a material, plus a facing for the blocks that have one.
package standin;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

public class StandInBlockData implements BlockData {

    private static final Set<String> DIRECTIONAL = Set.of("BARREL", "DISPENSER", "DROPPER", "OBSERVER", "HOPPER", "PISTON",
            "STICKY_PISTON", "LOOM", "STONECUTTER", "BEEHIVE", "BEE_NEST", "CARVED_PUMPKIN", "JACK_O_LANTERN", "LECTERN");

    private final Material material;

    private StandInBlockData(Material material) {
        this.material = material;
    }

    /** What Material.createBlockData() gives: chests, furnaces, barrels and the like are Directional. */
    public static BlockData of(Material material) {
        String name = material.name();
        // Only these names become Directional; Bukkit makes many more blocks Directional, such as
        // stairs.
        boolean directional = DIRECTIONAL.contains(name) || name.endsWith("CHEST") || name.endsWith("FURNACE")
                || name.equals("SMOKER") || name.endsWith("ANVIL") || name.endsWith("GLAZED_TERRACOTTA");
        return directional ? new Facing(material) : new StandInBlockData(material);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Facing extends StandInBlockData implements Directional {

        private BlockFace facing = BlockFace.NORTH;

        private Facing(Material material) {
            super(material);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            // Any face is taken here; Bukkit throws IllegalArgumentException for a face the block
            // lacks, such as UP on a chest.
            this.facing = facing;
        }
    }
}
