// Stand-in of the Paper API: entity types.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARROW, ZOMBIE, SKELETON, CREEPER, SPIDER, CAVE_SPIDER, ENDERMAN, WITCH, BLAZE, SILVERFISH,
    PIG, COW, SHEEP, CHICKEN
}
