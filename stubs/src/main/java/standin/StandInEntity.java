// Stand-in for Bukkit's Entity: a typed thing at a location, with a custom name.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public class StandInEntity implements Entity {

    protected final StandInServer server;
    private final String type;
    protected Location location;
    private Component customName;
    private boolean customNameVisible;
    private boolean gravity = true;

    StandInEntity(StandInServer server, String type, Location location) {
        this.server = server;
        this.type = type;
        this.location = location.clone();
    }

    /** How the entity prints: its type and its custom name. */
    String describe() {
        return type + (customName == null ? "" : " \"" + StandInServer.plain(customName) + "\"");
    }

    /** The flags that differ from a fresh entity's, as `entities` lists them. */
    List<String> flags() {
        List<String> flags = new ArrayList<>();
        if (customNameVisible) {
            flags.add("name visible");
        }
        if (!gravity) {
            flags.add("no gravity");
        }
        return flags;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void remove() {
        ((StandInWorld) getWorld()).removed(this);
        server.removed(this);
    }

    @Override
    public void customName(Component customName) {
        this.customName = customName;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }
}
