// Stand-in of the Paper API: an entity with health and potion effects.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    Location getEyeLocation();
    double getHealth();
    /** 0 kills. */
    void setHealth(double health);
    /** The player who killed this entity, or null. */
    Player getKiller();
    boolean hasPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    boolean addPotionEffect(PotionEffect effect);
    Collection<PotionEffect> getActivePotionEffects();
}
