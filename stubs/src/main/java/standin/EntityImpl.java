// Stand-in server: non-player entities (mobs, arrows).
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;

public class EntityImpl implements Entity {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final Location location;

    EntityImpl(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    /** A mob of the type: a Monster for hostile types. */
    static EntityImpl mob(EntityType type, Location at) {
        return switch (type) {
            case ZOMBIE, SKELETON, CREEPER, SPIDER, CAVE_SPIDER, ENDERMAN, WITCH, BLAZE, SILVERFISH -> new MonsterImpl(type, at);
            default -> new EntityImpl(type, at);
        };
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public BoundingBox getBoundingBox() {
        // Every type but an arrow gets a 0.6 by 1.95 box here, unlike Paper, where each entity
        // type has its own size, so a spider's box is wider and lower.
        double w = type == EntityType.ARROW ? 0.25 : 0.3;
        double h = type == EntityType.ARROW ? 0.5 : 1.95;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w, location.getX() + w, location.getY() + h, location.getZ() + w);
    }

    @Override public String toString() { return type.name(); }

    /** A hostile mob. */
    static final class MonsterImpl extends EntityImpl implements Monster {
        MonsterImpl(EntityType type, Location at) { super(type, at); }
    }

    /** An arrow shot by someone. */
    static final class ArrowImpl extends EntityImpl implements Arrow {
        private final ProjectileSource shooter;

        ArrowImpl(Location at, ProjectileSource shooter) {
            super(EntityType.ARROW, at);
            this.shooter = shooter;
        }

        @Override public ProjectileSource getShooter() { return shooter; }
    }
}
