// Stand-in of the Paper API: the state of a spawner block.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends BlockState {
    EntityType getSpawnedType();
    void setSpawnedType(EntityType type);
    int getRequiredPlayerRange();
    void setRequiredPlayerRange(int range);
}
