/*
 * Guards the Fast Crystals menu: any click while a GUIHolder-owned inventory is on top is
 * cancelled, and a player's click on the raw slot of the ENABLE or DISABLE pane is passed to
 * FastCrystalsGUI, which does the toggling. The slot constants must match where FastCrystalsGUI
 * places the panes, or clicks reach the wrong handler or none.
 */
package com.meltavia.fastcrystals.presentation.listener;

import com.meltavia.fastcrystals.presentation.gui.FastCrystalsGUI;
import com.meltavia.fastcrystals.presentation.gui.GUIHolder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Keeps the Fast Crystals menu read-only and hands clicks on the ENABLE and DISABLE panes to the
 * GUI.
 */
public final class GUIListener implements Listener {

    /** Raw slots where FastCrystalsGUI puts the DISABLE and ENABLE panes. */
    private static final int DISABLE_SLOT = 11;
    private static final int ENABLE_SLOT = 15;

    private final FastCrystalsGUI gui;

    public GUIListener(FastCrystalsGUI gui) {
        this.gui = gui;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The menu is recognised by its holder type, not its title, and the top inventory is
        // checked so that clicks landing in the player's own inventory below are caught too.
        if (!(event.getView().getTopInventory().getHolder() instanceof GUIHolder)) return;
        // Every click is cancelled while the menu is open, in the player's own inventory too, so
        // no item moves.
        event.setCancelled(true);
        // A non-player clicker still has its click cancelled above but reaches no handler.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Raw slots count the top inventory first, so 11 and 15 only ever mean the menu panes; a
        // click anywhere else falls to the empty default.
        switch (event.getRawSlot()) {
            case ENABLE_SLOT -> gui.handleEnableClick(player);
            case DISABLE_SLOT -> gui.handleDisableClick(player);
            default -> {}
        }
    }
}
