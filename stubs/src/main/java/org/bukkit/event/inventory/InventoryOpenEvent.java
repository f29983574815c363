// Stand-in for the Spigot server API: a player opens an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Spigot's InventoryOpenEvent is cancellable; this stub is not.
 */
public class InventoryOpenEvent extends Event {
    private final InventoryView view;

    public InventoryOpenEvent(InventoryView view) {
        this.view = view;
    }

    public HumanEntity getPlayer() {
        return view.getPlayer();
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }
}
