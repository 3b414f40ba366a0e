// Stand-in of the Paper API: plug-ins and events.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** The plug-in with this name, or null. */
    Plugin getPlugin(String name);
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs every matching handler, LOWEST to MONITOR. */
    void callEvent(Event event);
}
