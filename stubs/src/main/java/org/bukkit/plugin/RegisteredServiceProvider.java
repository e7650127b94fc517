// Stand-in for Bukkit's RegisteredServiceProvider: one provider of a service.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {

    private final T provider;
    private final ServicePriority priority;
    private final Plugin plugin;

    /**
     * Unlike Bukkit's, this takes no service class and has no getService.
     */
    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
