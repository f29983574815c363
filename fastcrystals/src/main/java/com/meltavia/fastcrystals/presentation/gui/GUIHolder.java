/*
 * Bukkit inventory holder whose inventory is assigned after construction and then returned through
 * the InventoryHolder interface.
 */
package com.meltavia.fastcrystals.presentation.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public class GUIHolder implements InventoryHolder {
    private Inventory inventory;

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Call setInventory first, because until then the field is still null.
     */
    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
