/*
 * Keeps each player's enabled flag in an in-memory cache and persists it to data.yml in the plugin
 * data folder, where enabled players are stored as "<uuid>.enabled: true". The YAML document is
 * loaded lazily, because each method that reads it first calls ensureConfigLoaded. loadSettings
 * copies a player from the document into the cache. saveSettings and saveAll write cached values
 * back and rewrite the whole file under fileLock, while unloadSettings drops a cache entry without
 * writing it.
 */
package com.meltavia.fastcrystals.infrastructure.storage;

import com.meltavia.fastcrystals.core.model.PlayerSettings;
import com.meltavia.fastcrystals.core.repository.SettingsRepository;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class YamlSettingsRepository implements SettingsRepository {
    private final JavaPlugin plugin;
    private final Map<UUID, PlayerSettings> cache = new ConcurrentHashMap<>();
    /**
     * Serializes document edits and file writes so that saveAll and saveSettings on different
     * threads do not interleave.
     */
    private final Object fileLock = new Object();
    private final File dataFile;
    /**
     * Stays null until loadAll runs.
     */
    private YamlConfiguration dataConfig;

    public YamlSettingsRepository(JavaPlugin plugin) {
        this.plugin = plugin;

        if (!this.plugin.getDataFolder().exists()) {
            this.plugin.getDataFolder().mkdirs();
        }

        this.dataFile = new File(this.plugin.getDataFolder(), "data.yml");
    }

    @Override
    public void loadAll() {
        ensureDataFolderExists();
        if (this.dataFile.exists()) {
            // Replaces the in-memory document, so edits that were never saved are discarded; the
            // player cache is left untouched.
            this.dataConfig = YamlConfiguration.loadConfiguration(this.dataFile);
        } else {
            this.dataConfig = new YamlConfiguration();
        }
    }

    @Override
    public void saveAll() {
        ensureConfigLoaded();
        synchronized (this.fileLock) {
            for (PlayerSettings settings : this.cache.values()) {
                applySettingsToConfig(settings);
            }
            saveDataFile();
        }
    }

    @Override
    public void loadSettings(UUID uuid) {
        ensureConfigLoaded();
        // A player who is already cached keeps their in-memory value, and the file is not read
        // again.
        if (this.cache.containsKey(uuid)) {
            return;
        }
        String key = path(uuid);
        boolean enabled = this.dataConfig.getBoolean(key, false);
        this.cache.put(uuid, new PlayerSettings(uuid, enabled));
    }

    @Override
    public void saveSettings(UUID uuid) {
        PlayerSettings settings = this.cache.get(uuid);
        // Only cached players are written, so a UUID that was never loaded or was already unloaded
        // is a no-op.
        if (settings == null) {
            return;
        }
        ensureConfigLoaded();
        synchronized (this.fileLock) {
            applySettingsToConfig(settings);
            saveDataFile();
        }
    }

    @Override
    public void unloadSettings(UUID uuid) {
        // Any change not saved before this call is lost.
        this.cache.remove(uuid);
    }

    @Override
    public PlayerSettings getSettings(UUID uuid) {
        // Unlike loadSettings, this never reads the file, so a stored enabled player who has not
        // been loaded yet reads as disabled here.
        return this.cache.computeIfAbsent(uuid, u -> new PlayerSettings(u, false));
    }

    @Override
    public int getLoadedPlayerCount() {
        return this.cache.size();
    }

    @Override
    public int getStoredPlayerCount() {
        ensureConfigLoaded();
        synchronized (this.fileLock) {
            // Counts the top-level UUID sections present in the document.
            return this.dataConfig.getKeys(false).size();
        }
    }

    private void applySettingsToConfig(PlayerSettings settings) {
        String key = path(settings.getPlayerUuid());
        // Disabled players have their whole section removed rather than the key set to false, so
        // only enabled players count as stored. A missing key reads back as false anyway.
        if (settings.isEnabled()) {
            this.dataConfig.set(key, true);
        } else {
            this.dataConfig.set(settings.getPlayerUuid().toString(), null);
        }
    }

    private void ensureConfigLoaded() {
        if (this.dataConfig == null) {
            loadAll();
        }
        if (this.dataConfig == null) {
            this.dataConfig = new YamlConfiguration();
        }
    }

    private void ensureDataFolderExists() {
        File folder = this.plugin.getDataFolder();
        if (!folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }
    }

    private void saveDataFile() {
        try {
            this.dataConfig.save(this.dataFile);
        } catch (IOException e) {
            // The error is logged, not rethrown, and the in-memory document keeps its values, so a
            // later save writes them again.
            this.plugin.getLogger().log(Level.SEVERE, "Could not save player settings to data.yml", e);
        }
    }

    private String path(UUID uuid) {
        // Produces a nested key under a section named by the UUID string, which is the section
        // that a disabled player's save removes.
        return uuid + ".enabled";
    }
}
