// Stand-in for the Spigot server API: potion effect types; only WEAKNESS.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType WEAKNESS = new PotionEffectType() {
    };
}
