// Stand-in of the Paper API: a mob spawns.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private final SpawnReason reason;
    private boolean cancelled;

    public CreatureSpawnEvent(Entity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    public SpawnReason getSpawnReason() { return reason; }
    public Location getLocation() { return entity.getLocation(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * Only three reasons here; Bukkit's SpawnReason has many more, such as BREEDING.
     */
    public enum SpawnReason { NATURAL, SPAWNER, CUSTOM }
}
