// Stand-in of the Paper API: potion effect types.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
