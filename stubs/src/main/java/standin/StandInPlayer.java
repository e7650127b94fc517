// Stand-in for Bukkit's Player: prints what reaches the player as "[<name>] ...".
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/**
 * Closing only resets the view to the player's own inventory; no InventoryCloseEvent is fired,
 * unlike Bukkit.
 */
public final class StandInPlayer extends StandInEntity implements Player {

    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInView ownView = new StandInView(this, new StandInInventory(this, 5, Component.text("Crafting")), inventory);
    private volatile StandInView view = ownView;
    private volatile boolean online = true;
    private volatile Block target;

    StandInPlayer(StandInServer server, String name, UUID uuid, boolean playedBefore, Location location) {
        super(server, "PLAYER", location);
        this.name = name;
        this.uuid = uuid;
        this.playedBefore = playedBefore;
    }

    /** Null while the player has only their own inventory open. */
    StandInInventory openMenu() {
        return view == ownView ? null : view.top();
    }

    void teleport(Location location) {
        this.location = location.clone();
    }

    void lookAt(Block block) {
        this.target = block;
    }

    void quit() {
        online = false;
        view = ownView;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(uuid, permission);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(StandInServer.plain(message));
    }

    @Override
    public void sendMessage(String message) {
        server.printLines("[" + name + "] ", message);
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public StandInView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        view = new StandInView(this, (StandInInventory) inventory, this.inventory);
        server.print("[" + name + "] opens \"" + StandInServer.plain(((StandInInventory) inventory).title()) + "\"");
        return view;
    }

    @Override
    public void closeInventory() {
        view = ownView;
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        // Only the sound name is printed; location, volume and pitch are ignored, where Bukkit
        // plays the sound to the player's client.
        server.print("[" + name + "] sound " + sound);
    }

    /** Prints the payload as the strings written with writeUTF, or else as UTF-8 text. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered the outgoing channel " + channel);
        }
        List<String> strings = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        String payload;
        try {
            while (in.available() > 0) {
                strings.add(in.readUTF());
            }
            payload = String.join(" ", strings);
        } catch (IOException e) {
            payload = new String(message, StandardCharsets.UTF_8);
        }
        server.print("[" + name + "] plugin message " + channel + ": " + payload);
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // maxDistance is ignored: the block is the one last set by lookAt, not the result of a ray
        // trace up to that distance as in Bukkit.
        Block block = target;
        return block == null || block.getType() == Material.AIR ? null : block;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
    }
}
