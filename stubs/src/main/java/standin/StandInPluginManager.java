// Stand-in for Bukkit's plugin manager and loader: loads plugins by their plugin.yml, enables them, hands out events.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

/**
 * Plugins are constructed and then enabled, each after the plugins it names under depend or
 * softdepend; onLoad is never called, unlike Bukkit, which calls it on each loaded plugin before
 * enabling any.
 */
public final class StandInPluginManager implements PluginManager {

    /** The description of the plugin being constructed, read by JavaPlugin's constructor. */
    public static final ThreadLocal<PluginDescriptionFile> PENDING_DESCRIPTION = new ThreadLocal<>();

    private static final Map<String, String> STAND_IN_PLUGINS = Map.of(
            "PlaceholderAPI", "standin.plugins.PlaceholderApiStandIn",
            "Vault", "standin.plugins.VaultStandIn",
            "LuckPerms", "standin.plugins.LuckPermsStandIn",
            "floodgate", "standin.plugins.FloodgateStandIn");

    /** A plugin jar's class loader that, as on Paper, also finds the classes of the other plugin jars, such as those it depends on. */
    private static final class PluginClassLoader extends URLClassLoader {

        private final List<PluginClassLoader> pluginLoaders;

        PluginClassLoader(URL jar, ClassLoader parent, List<PluginClassLoader> pluginLoaders) {
            super(new URL[] {jar}, parent);
            this.pluginLoaders = pluginLoaders;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwnClass(name);
            } catch (ClassNotFoundException notInThisJar) {
                for (PluginClassLoader loader : pluginLoaders) {
                    try {
                        if (loader != this) {
                            return loader.findOwnClass(name);
                        }
                    } catch (ClassNotFoundException e) {
                        // not in that jar either
                    }
                }
                throw notInThisJar;
            }
        }

        private Class<?> findOwnClass(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Loads the named stand-in plugins, the plugin.yml files on the class path and plugins/*.jar, then enables them. */
    void loadAndEnable(Set<String> standIns) {
        ClassLoader serverLoader = StandInServer.class.getClassLoader();
        for (String name : standIns) {
            String main = STAND_IN_PLUGINS.get(name);
            if (main == null) {
                server.getLogger().warning("Unknown stand-in plugin: " + name);
            } else {
                load(new PluginDescriptionFile(name, "1.0.0-standin", main), serverLoader);
            }
        }
        try {
            for (URL url : Collections.list(serverLoader.getResources("plugin.yml"))) {
                try (InputStream in = url.openStream()) {
                    load(new PluginDescriptionFile(in), serverLoader);
                }
            }
            File[] jars = new File("plugins").listFiles((dir, fileName) -> fileName.endsWith(".jar"));
            List<PluginClassLoader> loaders = new ArrayList<>();
            for (File jar : jars == null ? new File[0] : jars) {
                loaders.add(new PluginClassLoader(jar.toURI().toURL(), serverLoader, loaders));
            }
            for (PluginClassLoader loader : loaders) {
                try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                    load(new PluginDescriptionFile(in), loader);
                }
            }
        } catch (IOException e) {
            server.getLogger().log(Level.SEVERE, "Could not read the plugins", e);
        }
        List<Plugin> visited = new ArrayList<>();
        plugins.forEach(plugin -> enableAfterDependencies(plugin, visited));
    }

    private void load(PluginDescriptionFile description, ClassLoader loader) {
        if (getPlugin(description.getName()) != null) {
            return;
        }
        PENDING_DESCRIPTION.set(description);
        try {
            plugins.add((Plugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            server.getLogger().log(Level.SEVERE, "Could not load plugin " + description.getName(), e);
        } finally {
            PENDING_DESCRIPTION.remove();
        }
    }

    private void enableAfterDependencies(Plugin plugin, List<Plugin> visited) {
        if (visited.contains(plugin)) {
            return;
        }
        visited.add(plugin);
        // A hard dependency that is not loaded is skipped and the plugin is still enabled, where
        // Bukkit refuses to load a plugin whose dependency is missing.
        Stream.concat(plugin.getDescription().getDepend().stream(), plugin.getDescription().getSoftDepend().stream()).map(this::getPlugin)
                .filter(dependency -> dependency != null).forEach(dependency -> enableAfterDependencies(dependency, visited));
        enablePlugin(plugin);
    }

    /** Disables every plugin, the last enabled first. */
    void disableAll() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && enabled.contains(plugin);
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (!enabled.add(plugin)) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        // The plugin's messenger channels stay registered, unlike Bukkit, which unregisters a
        // disabled plugin's incoming and outgoing channels.
        server.getServicesManager().unregisterAll(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Listeners are registered even when the plugin is not enabled, where Bukkit throws
        // IllegalPluginAccessException.
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler info = method.getAnnotation(EventHandler.class);
                if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.setAccessible(true);
                    handlers.add(new Handler(plugin, listener, method, info));
                }
            }
        }
    }

    /** Hands the event to each handler whose parameter type it is an instance of, by priority. */
    @Override
    public void callEvent(Event event) {
        // There is no thread check: Bukkit throws IllegalStateException when an asynchronous event
        // is called from the main thread or a synchronous one from another thread, while here
        // either kind runs on the caller's thread.
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : handlers) {
                if (handler.info().priority() != priority || !handler.method().getParameterTypes()[0].isInstance(event)
                        || handler.info().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                    continue;
                }
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException e) {
                    server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin().getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
