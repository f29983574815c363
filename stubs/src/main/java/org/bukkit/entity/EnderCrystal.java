// Stand-in for the Spigot server API: an end crystal.
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
