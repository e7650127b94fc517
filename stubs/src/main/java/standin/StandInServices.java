// Stand-in for Bukkit's services manager: providers by service class, the highest priority first.
package standin;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public final class StandInServices implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Bukkit's services manager fires a ServiceRegisterEvent on each registration, but this
        // stub only stores the provider and fires no event.
        providers.computeIfAbsent(service, key -> new CopyOnWriteArrayList<>()).add(new RegisteredServiceProvider<>(provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.getOrDefault(service, List.of()).stream()
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }

    void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(provider -> provider.getPlugin() == plugin));
    }
}
