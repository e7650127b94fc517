// Stand-in for the Paper server: worlds, players, plugins and the scheduler, driven by console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Console lines run one at a time on the scheduler's main thread, and run waits for each line's
 * work before it returns. For chat and wait lines it also waits for the future the line returns.
 * Paper instead reads console input on a thread of its own and does not wait for commands to
 * finish.
 */
public final class StandInServer implements Server {

    private static volatile StandInServer current;

    private record KnownPlayer(StandInServer server, String name, UUID uuid) implements OfflinePlayer {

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
            return server.getPlayer(uuid) != null;
        }

        @Override
        public boolean hasPlayedBefore() {
            return server.seen.containsKey(uuid);
        }
    }

    private final Set<String> standInPlugins;
    private final Consumer<String> out;
    private final Logger logger;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServices services = new StandInServices();
    private final StandInMessenger messenger = new StandInMessenger();
    private final StandInCommandMap commandMap = new StandInCommandMap(this);
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    /** Players who joined before, kept in the server folder. */
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    private final File seenFile = new File("standin-players.txt");
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();
    private volatile BiPredicate<UUID, String> permissionSource;
    private final Map<String, Consumer<String[]>> lineHandlers = new ConcurrentHashMap<>();
    /** Spawned entities whose line waits for the end of the main-thread task, so it shows the name set after spawning. */
    private final List<StandInEntity> unannounced = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> particles = new LinkedHashMap<>();
    private final AtomicBoolean stopped = new AtomicBoolean();

    public StandInServer(Set<String> with, Consumer<String> out) {
        this.standInPlugins = with;
        this.out = out;
        this.logger = createLogger("");
        current = this;
        // There are only these two worlds; the end world that Paper creates by default does not
        // exist here.
        for (String name : List.of("world", "world_nether")) {
            worlds.put(name, new StandInWorld(this, name));
        }
    }

    /** Usage: java -jar standin-server.jar [--with PlaceholderAPI,Vault,LuckPerms,floodgate], console lines on stdin. */
    public static void main(String[] args) throws IOException {
        Set<String> with = new LinkedHashSet<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--with")) {
                with.addAll(List.of(args[i + 1].split(",")));
            }
        }
        StandInServer server = new StandInServer(with, System.out::println);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    public static StandInServer get() {
        return current;
    }

    public void start() {
        Bukkit.setServer(this);
        try {
            if (seenFile.exists()) {
                for (String line : Files.readAllLines(seenFile.toPath())) {
                    String[] parts = line.split(" ", 2);
                    seen.put(UUID.fromString(parts[0]), parts[1]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        scheduler.start();
        scheduler.callOnMainThread(() -> {
            pluginManager.loadAndEnable(standInPlugins);
            return null;
        });
    }

    /** Performs one console line on the main thread and returns once it has been handled. */
    public void run(String line) {
        if (stopped.get()) {
            throw new IllegalStateException("The server has stopped");
        }
        if (line.trim().equals("stop")) {
            stop();
            return;
        }
        scheduler.callOnMainThread(() -> {
            CompletableFuture<?> pending = null;
            try {
                pending = handle(line);
            } catch (RuntimeException e) {
                print("Cannot run \"" + line + "\": " + e.getMessage());
            }
            announceSpawns();
            return pending;
        });
    }

    public void stop() {
        if (stopped.getAndSet(true)) {
            return;
        }
        scheduler.callOnMainThread(() -> {
            pluginManager.disableAll();
            announceSpawns();
            return null;
        });
        scheduler.stop();
    }

    public void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    /** Prints each line of the text with the prefix. */
    void printLines(String prefix, String text) {
        for (String line : text.split("\n", -1)) {
            print(prefix + line);
        }
    }

    /** Runs the handler for console lines starting with that word; it gets the line's words, the first word included. */
    public void addLineHandler(String firstWord, Consumer<String[]> handler) {
        lineHandlers.put(firstWord, handler);
    }

    public boolean isBedrock(UUID uuid) {
        return bedrock.contains(uuid);
    }

    /** Consulted by every player's hasPermission after operators and `perm` grants (LuckPerms' stand-in sets it). */
    public void setPermissionSource(BiPredicate<UUID, String> source) {
        this.permissionSource = source;
    }

    boolean hasPermission(UUID uuid, String permission) {
        BiPredicate<UUID, String> source = permissionSource;
        // An operator gets every permission here, where in Bukkit operators lack permissions whose
        // default is false.
        return operators.contains(uuid) || permissions.getOrDefault(uuid, Set.of()).contains(permission)
                || source != null && source.test(uuid, permission);
    }

    /** A JUL logger that prints "<prefix><message>", WARNING and SEVERE lines led by their level. */
    public Logger createLogger(String prefix) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String lead = (record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel().getName() + " " : "") + prefix;
                printLines(lead, formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    printLines(lead, trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String position(Location location) {
        return number(location.getX()) + " " + number(location.getY()) + " " + number(location.getZ());
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    void spawned(StandInEntity entity) {
        unannounced.add(entity);
    }

    void announceSpawns() {
        for (StandInEntity entity : unannounced) {
            unannounced.remove(entity);
            print("[" + entity.getWorld().getName() + "] spawned " + entity.describe() + " at " + position(entity.getLocation()));
        }
    }

    void removed(StandInEntity entity) {
        announceSpawns();
        print("[" + entity.getWorld().getName() + "] removed " + entity.describe() + " at " + position(entity.getLocation()));
    }

    void particleSpawned(String line) {
        synchronized (particles) {
            particles.merge(line, 1, Integer::sum);
        }
    }

    private CompletableFuture<?> handle(String line) {
        int colon = line.indexOf(": ");
        if (line.startsWith("/")) {
            dispatchCommand(console, line.substring(1));
            return null;
        } else if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            return says(player(line.substring(0, colon)), line.substring(colon + 2));
        }
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("bedrock"));
            case "quit" -> quit(player(words[1]));
            case "op" -> operators.add(getOfflinePlayer(words[1]).getUniqueId());
            case "perm" -> permissions.computeIfAbsent(getOfflinePlayer(words[1]).getUniqueId(), uuid -> ConcurrentHashMap.newKeySet()).add(words[2]);
            case "hold" -> player(words[1]).getInventory().setItemInMainHand(item(words));
            case "give" -> {
                if (!player(words[1]).getInventory().addItem(item(words)).isEmpty()) {
                    print("[" + words[1] + "] has no free slot");
                }
            }
            case "items" -> {
                print("[" + player(words[1]).getName() + "] inventory");
                player(words[1]).getInventory().printSlots(this);
            }
            case "setblock" -> block(world(words[1]), words, 2).setType(Material.valueOf(words[5].toUpperCase()));
            case "look" -> player(words[1]).lookAt(block(player(words[1]).getWorld(), words, 2));
            case "place" -> place(player(words[1]), block(player(words[1]).getWorld(), words, 2));
            case "break" -> breakBlock(player(words[1]), block(player(words[1]).getWorld(), words, 2));
            case "interact" -> pluginManager.callEvent(new PlayerInteractEvent(player(words[1]),
                    words[2].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                    block(player(words[1]).getWorld(), words, 3), EquipmentSlot.HAND));
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]),
                    words.length > 3 && words[3].equals("right") ? ClickType.RIGHT : ClickType.LEFT);
            case "inv" -> showMenu(player(words[1]));
            case "tab" -> {
                String commandLine = line.split(" ", 3)[2];
                List<String> completions = commandMap.tabComplete(player(words[1]), commandLine.substring(commandLine.startsWith("/") ? 1 : 0));
                print("[" + words[1] + "] " + (completions == null ? "unknown command"
                        : completions.isEmpty() ? "no completions" : "completions: " + String.join(", ", completions)));
            }
            case "goto" -> changeWorld(player(words[1]), world(words[2]));
            case "pickup" -> pickup(player(words[1]));
            case "piston" -> piston(block(world(words[1]), words, 2));
            case "explode" -> explode(block(world(words[1]), words, 2));
            case "entities" -> listEntities(world(words[1]));
            case "particles" -> listParticles();
            case "wait" -> {
                return scheduler.ticks(Long.parseLong(words[1]));
            }
            default -> {
                Consumer<String[]> handler = lineHandlers.get(words[0]);
                if (handler == null) {
                    throw new IllegalArgumentException("unknown line");
                }
                handler.accept(words);
            }
        }
        return null;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private StandInWorld world(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static StandInBlock block(World world, String[] words, int first) {
        return ((StandInWorld) world).getBlockAt(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    /** The item of "hold|give <player> <MATERIAL> [amount]". */
    private static ItemStack item(String[] words) {
        return new ItemStack(Material.valueOf(words[2].toUpperCase()), words.length > 3 ? Integer.parseInt(words[3]) : 1);
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private CompletableFuture<?> says(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            dispatchCommand(player, text.substring(1));
            return null;
        }
        return scheduler.runAsync(() -> {
            AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                // Each receiver gets "<name> " followed by the event's message. Paper would
                // instead render the message through the event's renderer for each viewer in the
                // event's viewer set.
                online.forEach(receiver -> receiver.sendMessage(Component.text("<" + player.getName() + "> ").append(event.message())));
            }
        });
    }

    private void join(String name, boolean fromBedrock) {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID uuid = offlineUuid(name);
        boolean playedBefore = seen.containsKey(uuid);
        if (!playedBefore) {
            seen.put(uuid, name);
            try {
                Files.writeString(seenFile.toPath(), uuid + " " + name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (fromBedrock) {
            bedrock.add(uuid);
        } else {
            bedrock.remove(uuid);
        }
        // Players always join at 0 64 0 in world, where Paper restores a returning player's saved
        // location or else uses the world spawn.
        StandInPlayer player = new StandInPlayer(this, name, uuid, playedBefore, new Location(worlds.get("world"), 0, 64, 0));
        online.add(player);
        logger.info(name + " joined the game");
        // Only PlayerJoinEvent is fired; the pre-login and login events Paper fires before it are
        // not. The event's join message is not broadcast either; the fixed log line above is
        // printed instead.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        // No PlayerQuitEvent is fired, unlike Paper, which fires it when a player leaves.
        online.remove(player);
        player.quit();
        logger.info(player.getName() + " left the game");
    }

    private void changeWorld(StandInPlayer player, StandInWorld world) {
        World from = player.getWorld();
        // The move fires no PlayerTeleportEvent, so it cannot be cancelled, unlike a Paper
        // teleport, which fires that event before PlayerChangedWorldEvent.
        player.teleport(new Location(world, 0, 64, 0));
        if (from != world) {
            pluginManager.callEvent(new PlayerChangedWorldEvent(player, from));
        }
    }

    /** The held item becomes the block; a cancelled BlockPlaceEvent takes it back, otherwise one item is used up. */
    private void place(StandInPlayer player, StandInBlock block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir() || !hand.getType().isBlock()) {
            throw new IllegalArgumentException(player.getName() + " holds no block");
        }
        BlockData before = block.getBlockData();
        block.setType(hand.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setBlockData(before);
            print("[" + player.getName() + "] place at " + block.position() + " cancelled");
            return;
        }
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItemInMainHand(hand);
        print("[" + player.getName() + "] placed " + block.getType() + " at " + block.position());
    }

    /** BlockBreakEvent; unless cancelled the block turns to air and drops itself through BlockDropItemEvent. */
    private void breakBlock(StandInPlayer player, StandInBlock block) {
        Material type = block.getType();
        if (type.isAir()) {
            throw new IllegalArgumentException("there is no block at " + block.position());
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("[" + player.getName() + "] break at " + block.position() + " cancelled");
            return;
        }
        block.setType(Material.AIR);
        print("[" + player.getName() + "] broke " + type + " at " + block.position());
        List<Item> drops = new ArrayList<>(List.of(new StandInItem(this, block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type))));
        BlockDropItemEvent dropEvent = new BlockDropItemEvent(block, drops);
        pluginManager.callEvent(dropEvent);
        if (!dropEvent.isCancelled()) {
            drops.forEach(drop -> block.getWorld().add((StandInItem) drop));
        }
    }

    /** A left or right click on a raw slot of the open menu; not cancelled, the player takes the item. */
    private void click(StandInPlayer player, int rawSlot, ClickType clickType) {
        StandInInventory menu = player.openMenu();
        if (menu == null) {
            throw new IllegalArgumentException(player.getName() + " has no menu open");
        }
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), rawSlot, clickType);
        pluginManager.callEvent(event);
        ItemStack item = event.getCurrentItem();
        if (!event.isCancelled() && item != null && rawSlot < menu.getSize()) {
            menu.setItem(rawSlot, null);
            player.getInventory().addItem(item);
            print("[" + player.getName() + "] takes " + ItemText.describe(item));
        }
    }

    private void showMenu(StandInPlayer player) {
        StandInInventory menu = player.openMenu();
        if (menu == null) {
            print("[" + player.getName() + "] has no menu open");
            return;
        }
        print("[" + player.getName() + "] menu \"" + plain(menu.title()) + "\"");
        menu.printSlots(this);
    }

    /** Tries the first item lying in the player's world; with none, a STONE is dropped at the player's feet first. */
    private void pickup(StandInPlayer player) {
        StandInWorld world = (StandInWorld) player.getWorld();
        StandInItem item = world.entities().stream().filter(StandInItem.class::isInstance).map(StandInItem.class::cast).findFirst()
                .orElseGet(() -> (StandInItem) world.dropItem(player.getLocation(), new ItemStack(Material.STONE)));
        PlayerAttemptPickupItemEvent event = new PlayerAttemptPickupItemEvent(player, item);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("[" + player.getName() + "] pickup of " + ItemText.describe(item.getItemStack()) + " cancelled");
            return;
        }
        world.removed(item);
        player.getInventory().addItem(item.getItemStack());
        print("[" + player.getName() + "] picks up " + ItemText.describe(item.getItemStack()));
    }

    /** A piston below the block pushes it up by one, unless the BlockPistonExtendEvent is cancelled. */
    private void piston(StandInBlock block) {
        Block piston = block.getRelative(BlockFace.DOWN);
        BlockPistonExtendEvent event = new BlockPistonExtendEvent(piston, new ArrayList<>(List.of(block)));
        pluginManager.callEvent(event);
        String world = "[" + block.getWorld().getName() + "] ";
        if (event.isCancelled()) {
            print(world + "piston below " + block.position() + " cancelled");
            return;
        }
        Material type = block.getType();
        block.getRelative(BlockFace.UP).setBlockData(block.getBlockData());
        block.setType(Material.AIR);
        print(world + "piston pushed " + type + " from " + block.position() + " up");
    }

    /** A bed or respawn anchor explodes as a block, anything else as TNT; the blocks left in the list turn to air. */
    private void explode(StandInBlock block) {
        List<Block> blocks = new ArrayList<>(List.of(block));
        for (BlockFace face : BlockFace.values()) {
            blocks.add(block.getRelative(face));
        }
        String type = block.getType().name();
        Event event = type.endsWith("_BED") || type.equals("RESPAWN_ANCHOR") ? new BlockExplodeEvent(block, blocks)
                : new EntityExplodeEvent(new StandInEntity(this, "TNT", block.getLocation().add(0.5, 0.5, 0.5)), blocks);
        pluginManager.callEvent(event);
        String world = "[" + block.getWorld().getName() + "] ";
        if (((Cancellable) event).isCancelled()) {
            print(world + "explosion at " + block.position() + " cancelled");
            return;
        }
        int destroyed = 0;
        for (Block exploded : blocks) {
            if (!exploded.getType().isAir()) {
                exploded.setType(Material.AIR);
                destroyed++;
            }
        }
        print(world + "explosion at " + block.position() + " destroyed " + destroyed + " blocks");
    }

    private void listEntities(StandInWorld world) {
        if (world.entities().isEmpty()) {
            print("[" + world.getName() + "] no entities");
        }
        for (StandInEntity entity : world.entities()) {
            List<String> flags = entity.flags();
            print("[" + world.getName() + "] " + entity.describe() + " at " + position(entity.getLocation())
                    + (flags.isEmpty() ? "" : " (" + String.join(", ", flags) + ")"));
        }
    }

    private void listParticles() {
        synchronized (particles) {
            if (particles.isEmpty()) {
                print("no particles");
            }
            particles.forEach((line, count) -> print(line + (count > 1 ? " (x" + count + ")" : "")));
            particles.clear();
        }
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.1)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed to false, so players always get the offline UUIDs derived from their names; Paper
        // reads this setting from server.properties.
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // Returns a snapshot that does not change as players join or quit, unlike Paper's live,
        // unmodifiable view.
        return List.copyOf(online);
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        String knownName = seen.values().stream().filter(name::equalsIgnoreCase).findFirst().orElse(name);
        return new KnownPlayer(this, knownName, offlineUuid(knownName));
    }

    /** An unknown UUID gives a player without a name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = getPlayer(id);
        return player != null ? player : new KnownPlayer(this, seen.get(id), id);
    }

    @Override
    public World getWorld(String name) {
        // The lookup is case-sensitive, so "World" finds nothing, where Paper matches world names
        // regardless of case.
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServices getServicesManager() {
        return services;
    }

    @Override
    public StandInMessenger getMessenger() {
        return messenger;
    }

    @Override
    public StandInCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command \"" + commandLine.split(" ")[0] + "\". Type \"/help\" for help.");
        return false;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PlayerProfile createProfile(UUID uuid) {
        return new StandInProfile(uuid, null);
    }
}
