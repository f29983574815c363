// Stand-in for the Spigot server API: a world, implemented by the stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Entity;

public interface World {

    /**
     * Entities whose bounding box meets the box of half-sizes x, y and z around the location.
     */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
}
