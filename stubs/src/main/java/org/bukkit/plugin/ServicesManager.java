// Stand-in of the Paper API: services plug-ins offer each other.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    /** The highest-priority registration, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
