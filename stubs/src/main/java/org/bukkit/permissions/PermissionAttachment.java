// Stand-in of the Paper API: permissions a plug-in sets on a permissible.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Plugin plugin;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    /** The node → value map, in the order set. */
    public Map<String, Boolean> getPermissions() { return permissions; }
    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(java.util.Locale.ROOT), value); }
}
