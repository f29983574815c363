/*
 * Builds a 27-slot chest menu where a player can switch a per-player enabled flag on or off and
 * see their current optimization profile. open fills the inventory through refreshContents before
 * showing it, so the player never sees an empty menu. The two click handlers read the player's
 * PlayerSettings from the repository and flip the flag. They then save it, send a configured
 * message and sound, and repaint the menu if it is still on top. refreshContents never touches
 * slot 4, which ModUpgradeGUIListener paints when the menu opens.
 */
package com.meltavia.fastcrystals.presentation.gui;

import com.meltavia.fastcrystals.core.model.OptimizationProfile;
import com.meltavia.fastcrystals.core.model.PlayerSettings;
import com.meltavia.fastcrystals.core.repository.SettingsRepository;
import com.meltavia.fastcrystals.core.service.OptimizationProfileService;
import com.meltavia.fastcrystals.infrastructure.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class FastCrystalsGUI {

    private final ConfigManager configManager;
    private final SettingsRepository settingsRepository;
    private final OptimizationProfileService optimizationProfileService;

    public FastCrystalsGUI(ConfigManager configManager,
                           SettingsRepository settingsRepository,
                           OptimizationProfileService optimizationProfileService) {
        this.configManager = configManager;
        this.settingsRepository = settingsRepository;
        this.optimizationProfileService = optimizationProfileService;
    }

    /**
     * Handlers recognise this menu by testing the inventory holder with instanceof GUIHolder. The
     * holder is given its inventory after creation because createInventory needs the holder first.
     */
    public void open(Player player) {
        GUIHolder holder = new GUIHolder();
        Inventory inventory = Bukkit.createInventory(holder, 27, configManager.getGuiTitle());
        holder.setInventory(inventory);
        refreshContents(inventory, player);
        player.openInventory(inventory);
    }

    /**
     * Only slots 11, 13 and 15 (middle row) and 22 (bottom row) are rewritten; every other slot
     * keeps its item. A player with no stored settings is shown as disabled.
     */
    private void refreshContents(Inventory inventory, Player player) {
        PlayerSettings settings = settingsRepository.getSettings(player.getUniqueId());
        boolean enabled = settings != null && settings.isEnabled();

        inventory.setItem(11, createDisableButton());
        inventory.setItem(13, createCenterDisplay(enabled));
        inventory.setItem(15, createEnableButton());
        inventory.setItem(22, createProfileDisplay(player));
    }

    /**
     * Returns silently when the repository has no settings for the player. An already-enabled
     * player gets the "already-enabled" message and the error sound, and nothing is saved.
     */
    public void handleEnableClick(Player player) {
        PlayerSettings settings = settingsRepository.getSettings(player.getUniqueId());
        if (settings == null) {
            return;
        }
        if (settings.isEnabled()) {
            player.sendMessage(configManager.getMessage("already-enabled"));
            playSound(player, "error", Sound.ENTITY_VILLAGER_NO);
            return;
        }

        // saveSettings receives only the UUID, so the flag is changed on the object from
        // getSettings before the save.
        settings.setEnabled(true);
        settingsRepository.saveSettings(player.getUniqueId());
        player.sendMessage(configManager.getMessage("module-enabled"));
        playSound(player, "module-enabled", Sound.ENTITY_PLAYER_LEVELUP);
        // Between the click and this line the player may have closed the menu or opened another
        // one. Only a top inventory held by a GUIHolder is repainted, so other inventories are
        // never overwritten.
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof GUIHolder) {
            refreshContents(player.getOpenInventory().getTopInventory(), player);
        }
    }

    /**
     * Mirrors handleEnableClick, setting the flag to false and using the "already-disabled" and
     * "module-disabled" keys.
     */
    public void handleDisableClick(Player player) {
        PlayerSettings settings = settingsRepository.getSettings(player.getUniqueId());
        if (settings == null) {
            return;
        }
        if (!settings.isEnabled()) {
            player.sendMessage(configManager.getMessage("already-disabled"));
            playSound(player, "error", Sound.ENTITY_VILLAGER_NO);
            return;
        }

        settings.setEnabled(false);
        settingsRepository.saveSettings(player.getUniqueId());
        player.sendMessage(configManager.getMessage("module-disabled"));
        playSound(player, "module-disabled", Sound.BLOCK_BEACON_DEACTIVATE);
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof GUIHolder) {
            refreshContents(player.getOpenInventory().getTopInventory(), player);
        }
    }

    /**
     * The configured name is upper-cased with Locale.ROOT, so "entity_player_levelup" matches
     * ENTITY_PLAYER_LEVELUP. A name with no matching Sound makes valueOf throw
     * IllegalArgumentException, and the caller's fallback plays instead at volume and pitch 1.
     */
    private void playSound(Player player, String soundKey, Sound fallbackSound) {
        Sound sound = fallbackSound;
        try {
            sound = Sound.valueOf(configManager.getSound(soundKey).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
        }
        player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
    }

    /**
     * Name and lore are applied only when getItemMeta returns meta; otherwise a plain pane is
     * returned.
     */
    private ItemStack createDisableButton() {
        ItemStack item = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.RED.toString() + ChatColor.BOLD + "DISABLE");
            meta.setLore(List.of(
                    ChatColor.GRAY + "Disable Fast Crystals.",
                    ChatColor.DARK_GRAY + "Returns to normal crystal processing."
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createEnableButton() {
        ItemStack item = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GREEN.toString() + ChatColor.BOLD + "ENABLE");
            meta.setLore(List.of(
                    ChatColor.GRAY + "Enable Fast Crystals.",
                    ChatColor.DARK_GRAY + "Predicts crystal removal immediately",
                    ChatColor.DARK_GRAY + "then verifies it against server truth,",
                    ChatColor.DARK_GRAY + "with automatic anti-ghost recovery."
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Both lore lines show the same flag, e.g. false gives "Status: OFF" and "Enabled: NO".
     */
    private ItemStack createCenterDisplay(boolean enabled) {
        ItemStack item = new ItemStack(Material.END_CRYSTAL);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD.toString() + ChatColor.BOLD + "FAST CRYSTALS");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Status: " + (enabled ? ChatColor.GREEN + "ON" : ChatColor.DARK_RED + "OFF"));
            lore.add(ChatColor.GRAY + "Enabled: " + (enabled ? ChatColor.GREEN + "YES" : ChatColor.RED + "NO"));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Profile, ping and the Bedrock flag are fetched on every repaint, so the compass shows values
     * from the latest click rather than from when the menu opened.
     */
    private ItemStack createProfileDisplay(Player player) {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        OptimizationProfile profile = optimizationProfileService.resolve(player);
        int ping = optimizationProfileService.getPing(player);
        boolean bedrock = optimizationProfileService.isBedrockPlayer(player);

        String strategy;
        ChatColor accent;
        // Each named profile maps to a fixed strategy label and accent colour; any other value
        // falls into default and is shown in red. For example, BALANCED yields a bold yellow
        // "Mode: BALANCED" and "Strategy: Balanced Cull (3t guard)".
        switch (profile) {
            case SAFE -> {
                strategy = "Verified Cull (2t guard)";
                accent = ChatColor.GREEN;
            }
            case BALANCED -> {
                strategy = "Balanced Cull (3t guard)";
                accent = ChatColor.YELLOW;
            }
            case HIGH -> {
                strategy = "Guarded Cull (4t guard)";
                accent = ChatColor.GOLD;
            }
            case MAX -> {
                strategy = "Extended Cull (6t guard)";
                accent = ChatColor.LIGHT_PURPLE;
            }
            case BEDROCK -> {
                strategy = "Geyser-Safe Cull (5t guard)";
                accent = ChatColor.AQUA;
            }
            default -> {
                strategy = "Disabled (Ping too high)";
                accent = ChatColor.RED;
            }
        }

        meta.setDisplayName(ChatColor.YELLOW.toString() + ChatColor.BOLD + "LIVE OPTIMIZATION PROFILE");
        meta.setLore(List.of(
                ChatColor.GRAY + "Mode: " + accent + ChatColor.BOLD + profile.name(),
                ChatColor.GRAY + "Strategy: " + ChatColor.WHITE + strategy,
                ChatColor.GRAY + "Ping: " + ChatColor.AQUA + ping + " ms",
                ChatColor.GRAY + "Bedrock / Floodgate: " + (bedrock ? ChatColor.GREEN + "YES" : ChatColor.RED + "NO")
        ));
        item.setItemMeta(meta);
        return item;
    }
}
