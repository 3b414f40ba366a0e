// Stand-in of the Paper API: an entity in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    BoundingBox getBoundingBox();
}
