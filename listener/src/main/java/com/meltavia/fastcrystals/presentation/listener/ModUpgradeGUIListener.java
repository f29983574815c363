/*
 * Keeps a status item in a fixed slot of every menu whose holder is a GUIHolder, and turns clicks
 * on that slot into feedback about the player's client mod. The item is rebuilt from
 * SyncSessionManager state when such a menu opens, and again after every other click inside it, so
 * its lore follows the current sync state. A click on the slot itself is cancelled at HIGHEST
 * priority and the menu closes a tick later. The player then gets a message chosen in the same
 * synced, detected, neither order used to build the lore, and the neither case reads the download
 * link from the plugin config.
 */
package com.meltavia.fastcrystals.presentation.listener;

import com.meltavia.fastcrystals.presentation.gui.GUIHolder;
import com.meltavia.fastcrystals.sync.SyncProtocol;
import com.meltavia.fastcrystals.sync.SyncSessionManager;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * GUI listener: injects the Mod Upgrade item into every plugin-owned menu.
 * Clicking adapts to the player's mod/sync state. Marker slot: {@value #MOD_SLOT}.
 */
public final class ModUpgradeGUIListener implements Listener {

    /** Single shared slot across all player GUIs. */
    public static final int MOD_SLOT = 4;

    /**
     * Used for the scheduler and for the config lookup of the download link.
     */
    private final JavaPlugin plugin;
    /**
     * Source of every per-player state read here; nothing is cached, so each rebuild and each
     * click sees current values.
     */
    private final SyncSessionManager sync;

    public ModUpgradeGUIListener(final JavaPlugin plugin, final SyncSessionManager sync) {
        this.plugin = plugin;
        this.sync = sync;
    }

    /**
     * MONITOR runs after other handlers, so the item goes into the menu as other listeners have
     * left it, and anything they put in MOD_SLOT is overwritten.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onOpen(final InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        final Inventory inv = event.getInventory();
        // Only menus whose holder is a GUIHolder get the item; other inventories are left
        // untouched.
        if (!(inv.getHolder() instanceof GUIHolder)) {
            return;
        }
        injectStatusItem(inv, player);
    }

    /**
     * HIGHEST runs before the MONITOR refresh below on the same click, so the event is already
     * cancelled by the time that handler skips this slot.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClickUpgrade(final InventoryClickEvent event) {
        final Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GUIHolder)) {
            return;
        }
        // Raw slots are numbered from the top inventory first, so raw slot 4 is always slot 4 of
        // the menu, never a slot of the player's own inventory.
        if (event.getRawSlot() != MOD_SLOT) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Cancelling keeps the template from being picked up. The menu closes on the next tick,
        // because closing it inside the click event can desync the client's inventory.
        event.setCancelled(true);
        plugin.getServer().getScheduler().runTask(plugin, () -> player.closeInventory());

        // Synced is tested first, so a player who is both synced and detected gets the synced
        // reply; the lore branches use the same order.
        if (sync.isSynced(player)) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            player.sendActionBar(Component.text(
                    "You already have this mod installed and synced!", NamedTextColor.GREEN)
                    .decorate(TextDecoration.BOLD));
            return;
        }

        if (sync.isDetected(player)) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.9f);
            player.sendActionBar(Component.text(
                    "FastCrystals mod detected, but Ultra Sync is not connected.",
                    NamedTextColor.YELLOW));
            // Both protocol numbers are printed side by side so a mismatch can be read at a
            // glance.
            player.sendMessage(Component.text("Client protocol: ", NamedTextColor.GRAY)
                    .append(Component.text(String.valueOf(sync.getProtocol(player)), NamedTextColor.YELLOW))
                    .append(Component.text(" | Server protocol: ", NamedTextColor.GRAY))
                    .append(Component.text(String.valueOf(SyncProtocol.PROTOCOL), NamedTextColor.GREEN)));
            return;
        }

        player.sendMessage(Component.text("Install SampleDev's Fast Crystals here :", NamedTextColor.GOLD)
                .decorate(TextDecoration.BOLD));

        // A missing key and a value of only spaces both end up empty; for example "  " trims to
        // "", and the placeholder line is sent instead of a link.
        final String url = plugin.getConfig().getString("mod.download-url", "").trim();
        if (!url.isEmpty()) {
            // The clickable text asks the client to open the configured address.
            player.sendMessage(Component.text(url, NamedTextColor.AQUA)
                    .decorate(TextDecoration.UNDERLINED)
                    .clickEvent(ClickEvent.openUrl(url)));
        } else {
            player.sendMessage(Component.text("(Modrinth link not configured yet)", NamedTextColor.DARK_GRAY));
        }
    }

    /**
     * Re-places the item after every other click in a plugin menu, so its lore is rebuilt from the
     * current sync state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void refreshAfterAnyClick(final InventoryClickEvent event) {
        final Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GUIHolder)) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // A click on slot 4 closes the inventory on the next tick, so there is nothing to refresh.
        if (event.getRawSlot() == MOD_SLOT) {
            return;
        }
        injectStatusItem(top, player);
    }

    /**
     * Builds a new item on each call instead of editing the one already in the slot, so lore from
     * an earlier state never carries over.
     */
    private void injectStatusItem(final Inventory inv, final Player player) {
        final ItemStack stack = new ItemStack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE);
        final ItemMeta meta = stack.getItemMeta();
        // Without meta the item cannot be labelled, so the slot is left as it was.
        if (meta == null) {
            return;
        }
        meta.displayName(Component.text("SampleDev's Fast Crystals", NamedTextColor.LIGHT_PURPLE)
                .decorate(TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false));

        // Lore always starts with a bold header and a blank line; the rest depends on the state
        // branch below.
        final List<Component> lore = new ArrayList<>();
        lore.add(Component.text("MOD UPGRADE", NamedTextColor.GOLD)
                .decorate(TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());

        if (sync.isSynced(player)) {
            lore.add(line("Installed: ", "YES", NamedTextColor.GREEN));
            lore.add(line("Ultra Sync: ", "ACTIVE", NamedTextColor.GREEN));
            // Only the synced branch shows the client optimization flag; the detected branch shows
            // protocol compatibility instead.
            lore.add(line("Client optimizations: ",
                    sync.isClientOptimizationsEnabled(player) ? "ENABLED" : "DISABLED",
                    sync.isClientOptimizationsEnabled(player) ? NamedTextColor.GREEN : NamedTextColor.RED));
            lore.add(line("Mod version: ", sync.getModVersion(player), NamedTextColor.AQUA));
            lore.add(Component.empty());
            lore.add(Component.text("Client + server crystal pipeline linked.", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("Click to check installation status.", NamedTextColor.DARK_GRAY)
                    .decoration(TextDecoration.ITALIC, false));
        } else if (sync.isDetected(player)) {
            lore.add(line("Installed: ", "DETECTED", NamedTextColor.YELLOW));
            lore.add(line("Ultra Sync: ", "NOT SYNCED", NamedTextColor.RED));
            lore.add(line("Mod version: ", sync.getModVersion(player), NamedTextColor.AQUA));
            lore.add(line("Protocol: ", sync.isCompatible(player) ? "COMPATIBLE" : "INCOMPATIBLE",
                    sync.isCompatible(player) ? NamedTextColor.GREEN : NamedTextColor.RED));
            lore.add(Component.empty());
            lore.add(Component.text("Click for sync details.", NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));
        } else {
            lore.add(line("Installed: ", "NOT DETECTED", NamedTextColor.RED));
            lore.add(line("Ultra Sync: ", "OFFLINE", NamedTextColor.GRAY));
            lore.add(Component.empty());
            lore.add(Component.text("The plugin still optimizes you normally.", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("Install the Fabric mod for Ultra Sync.", NamedTextColor.AQUA)
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("Click for the download link.", NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));
        }

        meta.lore(lore);
        stack.setItemMeta(meta);
        // Replaces whatever the menu held in this slot.
        inv.setItem(MOD_SLOT, stack);
    }

    /**
     * Builds one lore line; for example, line("Installed: ", "YES", GREEN) gives a gray
     * "Installed: " followed by a green "YES". Italic is switched off for the whole line because
     * the client renders item lore in italics by default.
     */
    private static Component line(String label, String value, NamedTextColor color) {
        return Component.text(label, NamedTextColor.GRAY)
                .append(Component.text(value, color))
                .decoration(TextDecoration.ITALIC, false);
    }
}
