// Stand-in for the Spigot server API: an entity in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public interface Entity {

    int getEntityId();

    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    BoundingBox getBoundingBox();

    boolean isDead();

    boolean isValid();
}
