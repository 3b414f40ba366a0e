// Stand-in of the Paper API: a world's border.
package org.bukkit;

public interface WorldBorder {
    boolean isInside(Location location);
}
