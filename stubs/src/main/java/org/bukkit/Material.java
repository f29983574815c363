// Stand-in for the Spigot server API: the materials the plug-in names, a few swords and AIR.
package org.bukkit;

public enum Material {
    AIR,
    COMPASS,
    END_CRYSTAL,
    LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE,
    NETHERITE_UPGRADE_SMITHING_TEMPLATE,
    IRON_SWORD,
    DIAMOND_SWORD,
    NETHERITE_SWORD
}
