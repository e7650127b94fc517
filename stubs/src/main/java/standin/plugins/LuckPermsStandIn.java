// Stand-in for the LuckPerms plugin: the real LuckPerms API answered by proxies; users hold permission nodes with an optional expiry.
package standin.plugins;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.platform.PlayerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

public class LuckPermsStandIn extends JavaPlugin {

    private static final NodeMap NO_NODES = proxy(NodeMap.class, Map.of("toCollection", args -> List.of()));

    /** The nodes of each user as last saved. */
    private final Map<UUID, List<Node>> savedNodes = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        final UserManager userManager = proxy(UserManager.class, Map.of("saveUser", args -> {
            final User user = (User) args[0];
            savedNodes.put(user.getUniqueId(), List.copyOf(user.data().toCollection()));
            return CompletableFuture.completedFuture(null);
        }));
        // Each call builds a new User from the saved nodes, so changes made through one User are
        // not seen by another until saveUser runs, unlike LuckPerms, which hands back the loaded
        // User.
        final PlayerAdapter<?> playerAdapter = proxy(PlayerAdapter.class, Map.of("getUser", args -> user(((Player) args[0]).getUniqueId())));
        final NodeBuilderRegistry nodeBuilders = proxy(NodeBuilderRegistry.class, Map.of("forPermission", args -> permissionBuilder()));
        final LuckPerms luckPerms = proxy(LuckPerms.class, Map.of(
                "getPlayerAdapter", args -> playerAdapter,
                "getUserManager", args -> userManager,
                "getNodeBuilderRegistry", args -> nodeBuilders));

        // PermissionNode.builder() finds the API through LuckPermsProvider, whose register method is package-private.
        setProvider("register", luckPerms);
        Bukkit.getServicesManager().register(LuckPerms.class, luckPerms, this, ServicePriority.Normal);
        // A permission is granted only by a saved, unexpired node with the same key, ignoring
        // case; unlike LuckPerms, no groups, inheritance or wildcards are resolved.
        StandInServer.get().setPermissionSource((uuid, permission) -> unexpired(uuid).stream()
                .anyMatch(node -> node.getKey().equalsIgnoreCase(permission) && node.getValue()));
        Bukkit.getCommandMap().register("luckperms", new Command("lp") {
            @Override
            public boolean execute(final CommandSender sender, final String label, final String[] args) {
                if (args.length != 4 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("permission") || !args[3].equalsIgnoreCase("info")) {
                    sender.sendMessage("Usage: /lp user <player> permission info");
                    return true;
                }
                final OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
                final List<Node> nodes = unexpired(player.getUniqueId());
                if (nodes.isEmpty()) {
                    sender.sendMessage(args[1] + " does not have any permissions set.");
                    return true;
                }
                sender.sendMessage(args[1] + "'s permissions:");
                final Instant now = Instant.now();
                nodes.forEach(node -> sender.sendMessage("> " + node.getKey() + (node.hasExpiry()
                        ? " (expires " + node.getExpiry() + ", in " + ChronoUnit.SECONDS.between(now, node.getExpiry()) + "s)" : "")));
                return true;
            }
        });
    }

    @Override
    public void onDisable() {
        setProvider("unregister");
    }

    private List<Node> unexpired(final UUID uuid) {
        return savedNodes.getOrDefault(uuid, List.of()).stream().filter(node -> !node.hasExpired()).toList();
    }

    /** A user whose changes to data() take effect once saved through the user manager. */
    private User user(final UUID uuid) {
        final List<Node> nodes = new CopyOnWriteArrayList<>(unexpired(uuid));
        final NodeMap data = proxy(NodeMap.class, Map.of(
                "toCollection", args -> List.copyOf(nodes),
                "add", args -> {
                    final Node node = (Node) args[0];
                    // A node with the same key and the same kind (permanent or temporary) is already held.
                    if (nodes.stream().anyMatch(held -> held.getKey().equalsIgnoreCase(node.getKey()) && held.hasExpiry() == node.hasExpiry()))
                        return DataMutateResult.FAIL_ALREADY_HAS;
                    nodes.add(node);
                    return DataMutateResult.SUCCESS;
                }));
        return proxy(User.class, Map.of(
                "getUniqueId", args -> uuid,
                "data", args -> data,
                "transientData", args -> NO_NODES));
    }

    private static PermissionNode.Builder permissionBuilder() {
        final String[] permission = new String[1];
        final Instant[] expiry = new Instant[1];
        final PermissionNode.Builder[] builder = new PermissionNode.Builder[1];
        builder[0] = proxy(PermissionNode.Builder.class, Map.of(
                "permission", args -> {
                    permission[0] = (String) args[0];
                    return builder[0];
                },
                "expiry", args -> {
                    // Every expiry overload is read as a duration added to the current time, so an
                    // argument that is not a TemporalAmount fails with a ClassCastException here.
                    expiry[0] = Instant.now().plus((TemporalAmount) args[0]).truncatedTo(ChronoUnit.SECONDS);
                    return builder[0];
                },
                "build", args -> permissionNode(permission[0], expiry[0])));
        return builder[0];
    }

    private static PermissionNode permissionNode(final String permission, final Instant expiry) {
        // Every node here grants its permission and compares by identity; LuckPerms also has
        // negated nodes and compares nodes by content.
        return proxy(PermissionNode.class, Map.of(
                "getPermission", args -> permission,
                "getKey", args -> permission,
                "getValue", args -> true,
                "hasExpiry", args -> expiry != null,
                "getExpiry", args -> expiry,
                "hasExpired", args -> expiry != null && !expiry.isAfter(Instant.now())));
    }

    private static void setProvider(final String method, final Object... args) {
        try {
            final Method provider = LuckPermsProvider.class.getDeclaredMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[]{LuckPerms.class});
            provider.setAccessible(true);
            provider.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot " + method + " the LuckPerms API", e);
        }
    }

    /** An implementation of {@code type} answering the named members; default methods run as declared, others are unsupported. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type, final Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            final Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) return answer.apply(args);
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> type.getSimpleName() + answers.keySet();
                // Any member without an answer or default body throws here, where LuckPerms would
                // implement it.
                default -> throw new UnsupportedOperationException("Stand-in LuckPerms does not implement " + type.getSimpleName() + "." + method.getName());
            };
        });
    }
}
