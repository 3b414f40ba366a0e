// Stand-in of the Paper API: something that holds permissions.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible {
    boolean hasPermission(String node);
    PermissionAttachment addAttachment(Plugin plugin);
    /** Throws IllegalArgumentException if the attachment is not attached here. */
    void removeAttachment(PermissionAttachment attachment);
    boolean isOp();
    void setOp(boolean op);
}
