// Stand-in of the Paper API: a hostile mob.
package org.bukkit.entity;

public interface Monster extends Entity {
}
