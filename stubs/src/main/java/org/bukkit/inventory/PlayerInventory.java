// Stand-in for the Spigot server API: a player's own inventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    /** AIR, never null, when the hand is empty. */
    ItemStack getItemInMainHand();
}
