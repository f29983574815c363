/*
 * Adds a status item to slot 4 of any menu whose holder is a GUIHolder and handles clicks on that
 * slot. onOpen paints the item when the menu opens, and refreshAfterAnyClick repaints it after
 * clicks elsewhere, so the displayed sync state follows SyncSessionManager. A click on slot 4
 * itself is cancelled, and the menu is closed through the scheduler. The player then gets feedback
 * that depends on whether their client is synced, only detected, or not detected.
 */
package com.meltavia.fastcrystals.presentation.listener;

import com.meltavia.fastcrystals.presentation.gui.GUIHolder;
import com.meltavia.fastcrystals.sync.SyncProtocol;
import com.meltavia.fastcrystals.sync.SyncSessionManager;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The three handlers run only once an instance is registered as a Bukkit listener.
 */
public final class ModUpgradeGUIListener implements Listener {

    /** The upgrade/status item sits in slot 4 of the top inventory. */
    public static final int MOD_SLOT = 4;

    private final JavaPlugin plugin;
    private final SyncSessionManager sync;

    public ModUpgradeGUIListener(JavaPlugin plugin, SyncSessionManager sync) {
        this.plugin = plugin;
        this.sync = sync;
    }

    @EventHandler
    public void onOpen(InventoryOpenEvent event) {
        // Non-player viewers and inventories without a GUIHolder are ignored, so no other
        // inventory gains the item.
        if (!(event.getPlayer() instanceof Player player)) return;
        Inventory inv = event.getInventory();
        if (!(inv.getHolder() instanceof GUIHolder)) return;
        injectStatusItem(inv, player);
    }

    /** Slot-4 clicks close the GUI and report the mod status in chat. */
    @EventHandler
    public void onClickUpgrade(InventoryClickEvent event) {
        // Raw slots number the top inventory first, so raw slot 4 is the menu's slot 4. A click on
        // slot 4 of the player's own inventory has a different raw slot and does not match.
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GUIHolder)) return;
        if (event.getRawSlot() != MOD_SLOT) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Cancelling keeps the item from being taken. The menu closes on the next tick, because
        // closing it inside the click event can desync the client's inventory.
        event.setCancelled(true);
        plugin.getServer().getScheduler().runTask(plugin, () -> player.closeInventory());

        // Synced is tested before detected, the same order as in injectStatusItem, so a synced
        // player never reaches the detected branch.
        if (sync.isSynced(player)) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            actionBar(player, ChatColor.GREEN.toString() + ChatColor.BOLD
                    + "You already have this mod installed and synced!");
        } else if (sync.isDetected(player)) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.9f);
            actionBar(player, ChatColor.YELLOW + "FastCrystals mod detected, but Ultra Sync is not connected.");

            // Shows which protocol the client reports next to the server's
            player.sendMessage(ChatColor.GRAY + "Client protocol: " + ChatColor.YELLOW 
                    + sync.getProtocol(player) + ChatColor.GRAY + " | Server protocol: " 
                    + ChatColor.GREEN + SyncProtocol.PROTOCOL);
        } else {
            player.sendMessage(ChatColor.GOLD.toString() + ChatColor.BOLD
                    + "Install ExampleDev's Fast Crystals here :");
            // A missing key yields the empty default, and trim turns a whitespace-only value into
            // empty, so both count as not configured.
            String url = plugin.getConfig().getString("mod.download-url", "").trim();
            if (!url.isEmpty()) {
                // fromLegacyText can split coloured text into several components. Each one gets
                // the same OPEN_URL click event so the whole underlined link is clickable.
                BaseComponent[] link = TextComponent.fromLegacyText(
                        ChatColor.AQUA + "" + ChatColor.UNDERLINE + url);
                ClickEvent click = new ClickEvent(ClickEvent.Action.OPEN_URL, url);
                for (BaseComponent c : link) {
                    c.setClickEvent(click);
                }
                player.spigot().sendMessage(link);
            } else {
                player.sendMessage(ChatColor.DARK_GRAY + "(Modrinth link not configured yet)");
            }
        }
    }

    /**
     * Shares the click event with onClickUpgrade and skips slot 4, leaving that click to it. Only
     * the top holder is checked, so clicks in the player's own inventory below the menu also
     * repaint the item.
     */
    @EventHandler
    public void refreshAfterAnyClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GUIHolder)) return;
        if (!(event.getWhoClicked() instanceof Player p)) return;
        if (event.getRawSlot() == MOD_SLOT) return;
        injectStatusItem(top, p);
    }

    /** Paints the synced/not-synced state into slot 4. */
    private void injectStatusItem(Inventory top, Player player) {
        ItemStack it = new ItemStack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE);
        ItemMeta meta = it.getItemMeta();
        // Without meta the slot keeps its previous item.
        if (meta == null) return;

        meta.setDisplayName(ChatColor.LIGHT_PURPLE.toString() + ChatColor.BOLD
                + "ExampleDev's Fast Crystals");

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GOLD.toString() + ChatColor.BOLD + "MOD UPGRADE");
        lore.add("");

        // Three lore layouts are possible. Synced shows client optimizations and mod version;
        // detected-only shows version and protocol compatibility; otherwise install hints appear.
        // For example, detected, not synced and compatible lists "Installed: DETECTED", "Ultra
        // Sync: NOT SYNCED", the version and "Protocol: COMPATIBLE".
        boolean detected = sync.isDetected(player);
        if (sync.isSynced(player)) {
            lore.add(line("Installed: ", "YES", ChatColor.GREEN));
            lore.add(line("Ultra Sync: ", "ACTIVE", ChatColor.GREEN));
            lore.add(line("Client optimizations: ",
                    sync.isClientOptimizationsEnabled(player) ? "ENABLED" : "DISABLED",
                    sync.isClientOptimizationsEnabled(player) ? ChatColor.GREEN : ChatColor.RED));
            lore.add(line("Mod version: ", sync.getModVersion(player), ChatColor.AQUA));
            lore.add("");
            lore.add(ChatColor.GRAY + "Client + server crystal pipeline linked.");
            lore.add(ChatColor.DARK_GRAY + "Ultra Sync protocol 3 is active.");
        } else if (detected) {
            lore.add(line("Installed: ", "DETECTED", ChatColor.YELLOW));
            lore.add(line("Ultra Sync: ", "NOT SYNCED", ChatColor.RED));
            lore.add(line("Mod version: ", sync.getModVersion(player), ChatColor.AQUA));
            lore.add(line("Protocol: ", sync.isCompatible(player) ? "COMPATIBLE" : "INCOMPATIBLE",
                    sync.isCompatible(player) ? ChatColor.GREEN : ChatColor.RED));
            lore.add("");
            lore.add(ChatColor.YELLOW + "Click for sync details.");
        } else {
            lore.add(line("Installed: ", "NOT DETECTED", ChatColor.RED));
            lore.add(line("Ultra Sync: ", "OFFLINE", ChatColor.GRAY));
            lore.add("");
            lore.add(ChatColor.GRAY + "The plugin still optimizes you normally.");
            lore.add(ChatColor.AQUA + "Install the Fabric mod for Ultra Sync.");
            lore.add(ChatColor.YELLOW + "Click for the download link.");
        }

        meta.setLore(lore);
        it.setItemMeta(meta);
        top.setItem(MOD_SLOT, it);
    }

    /**
     * Produces a grey label followed by the value in the given colour, e.g. ("Installed: ", "YES",
     * GREEN) gives grey "Installed: " then green "YES".
     */
    private static String line(String label, String value, ChatColor color) {
        return ChatColor.GRAY + label + color + value;
    }

    /**
     * Any Throwable from the action-bar send, error or exception, sends the same text to normal
     * chat instead.
     */
    private static void actionBar(Player player, String text) {
        try {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(text));
        } catch (Throwable ignored) {
            player.sendMessage(text);
        }
    }
}
