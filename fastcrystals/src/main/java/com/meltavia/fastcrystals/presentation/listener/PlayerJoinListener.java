/*
 * Ties a player's settings and crystal tracking to the connection: join asks the repository to
 * load the settings, and quit saves, unloads and clears the tracker for that UUID, in that order.
 * Settings changed while online therefore reach storage at the latest on quit, which the restart
 * test relies on.
 */
package com.meltavia.fastcrystals.presentation.listener;

import com.meltavia.fastcrystals.core.repository.SettingsRepository;
import com.meltavia.fastcrystals.infrastructure.tracking.CrystalEntityTracker;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Loads a player's settings on join; on quit saves and drops them, with the crystals tracked for
 * that player.
 */
public final class PlayerJoinListener implements Listener {
    private final SettingsRepository settingsRepository;
    private final CrystalEntityTracker crystalEntityTracker;

    public PlayerJoinListener(SettingsRepository settingsRepository, CrystalEntityTracker crystalEntityTracker) {
        this.settingsRepository = settingsRepository;
        this.crystalEntityTracker = crystalEntityTracker;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Only loads; nothing is written on join, so a player with no stored entry keeps whatever
        // default the repository gives.
        settingsRepository.loadSettings(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Saved before unloading, since unloadSettings drops unsaved changes.
        settingsRepository.saveSettings(uuid);
        settingsRepository.unloadSettings(uuid);
        // Cleared last and keyed by UUID alone, so crystals tracked for the player do not outlive
        // the session.
        crystalEntityTracker.clearPlayer(uuid);
    }
}
