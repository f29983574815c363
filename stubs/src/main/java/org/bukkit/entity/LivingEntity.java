// Stand-in for the Spigot server API: an entity that lives, attacks and has attributes.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {

    Location getEyeLocation();

    boolean hasLineOfSight(Entity other);

    boolean hasPotionEffect(PotionEffectType type);

    AttributeInstance getAttribute(Attribute attribute);

    void attack(Entity target);
}
