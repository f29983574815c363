package com.meltavia.fastcrystals.core.repository;

import com.meltavia.fastcrystals.core.model.PlayerSettings;

import java.util.UUID;

/**
 * Storage interface for saving and loading player preferences.
 */
public interface SettingsRepository {

    /**
     * Reads all player settings from the underlying storage medium.
     */
    void loadAll();

    /**
     * Saves all loaded player settings to the underlying storage medium.
     */
    void saveAll();

    /**
     * Loads settings for a specific player UUID.
     *
     * @param playerUuid The player's unique identifier.
     */
    void loadSettings(UUID playerUuid);

    /**
     * Saves the cached settings for a specific player UUID.
     *
     * @param playerUuid The player's unique identifier.
     */
    void saveSettings(UUID playerUuid);

    /**
     * Removes player settings from memory cache.
     *
     * @param playerUuid The player's unique identifier.
     */
    void unloadSettings(UUID playerUuid);

    /**
     * Gets the active PlayerSettings from memory cache.
     *
     * @param playerUuid The player's unique identifier.
     * @return The player's active settings object.
     */
    PlayerSettings getSettings(UUID playerUuid);

    /**
     * Returns the number of players whose settings are currently cached in RAM.
     *
     * @return Loaded players count.
     */
    int getLoadedPlayerCount();

    /**
     * Returns the number of player profiles saved in storage.
     *
     * @return Saved players count.
     */
    int getStoredPlayerCount();
}
