// Stand-in of the Paper API: whatever can shoot projectiles.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
