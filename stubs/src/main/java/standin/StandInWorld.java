// Stand-in for Bukkit's World: its blocks, its entities until removed, and the particles spawned in it.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {

    private record Position(int x, int y, int z) {
    }

    private final StandInServer server;
    private final String name;
    private final Map<Position, BlockData> blocks = new ConcurrentHashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    BlockData blockData(int x, int y, int z) {
        return blocks.getOrDefault(new Position(x, y, z), StandInBlockData.of(Material.AIR));
    }

    void setBlockData(int x, int y, int z, BlockData data) {
        if (data.getMaterial() == Material.AIR) {
            blocks.remove(new Position(x, y, z));
        } else {
            blocks.put(new Position(x, y, z), data);
        }
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public StandInBlock getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** All chunks of a stand-in world are loaded. */
    @Override
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        // Bukkit's World can spawn any spawnable entity class, but this stub accepts only
        // ArmorStand and throws IllegalArgumentException for every other class.
        if (clazz != ArmorStand.class) {
            throw new IllegalArgumentException("The stand-in cannot spawn " + clazz.getSimpleName());
        }
        StandInArmorStand armorStand = new StandInArmorStand(server, location);
        entities.add(armorStand);
        server.spawned(armorStand);
        return clazz.cast(armorStand);
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandInItem dropped = new StandInItem(server, location, item);
        add(dropped);
        return dropped;
    }

    /** Puts an item entity into the world, printed as dropped. */
    void add(StandInItem item) {
        entities.add(item);
        server.print("[" + name + "] dropped " + item.describe() + " at " + StandInServer.position(item.getLocation()));
    }

    void removed(StandInEntity entity) {
        entities.remove(entity);
    }

    List<StandInEntity> entities() {
        return entities;
    }

    /**
     * The count, the three offsets and extra are ignored here and only one line is reported,
     * whereas Bukkit uses them to spread and size the effect it sends to clients.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        server.particleSpawned("[" + name + "] particle " + particle.name() + " at " + StandInServer.position(location));
    }
}
