/*
 * Starts the plugin: it checks for the PacketEvents plugin, loads the config and per-player
 * settings, and builds the tracking, profile, statistics and optimization services. It then wires
 * up the GUI, join and sync listeners and the fastcrystals command, and only after that starts
 * packet interception and metrics. Services are built in dependency order, and the same instances
 * are passed to every consumer. onDisable shuts the long-lived pieces down, skipping any that were
 * never created because enabling stopped early.
 */
package com.meltavia.fastcrystals;

import org.bstats.bukkit.Metrics;
import com.meltavia.fastcrystals.core.repository.SettingsRepository;
import com.meltavia.fastcrystals.core.service.OptimizationProfileService;
import com.meltavia.fastcrystals.core.service.OptimizationService;
import com.meltavia.fastcrystals.core.service.StatisticsService;
import com.meltavia.fastcrystals.infrastructure.config.ConfigManager;
import com.meltavia.fastcrystals.infrastructure.integration.BedrockPlayerDetector;
import com.meltavia.fastcrystals.infrastructure.storage.YamlSettingsRepository;
import com.meltavia.fastcrystals.infrastructure.tracking.CrystalEntityTracker;
import com.meltavia.fastcrystals.presentation.command.FastCrystalsCommand;
import com.meltavia.fastcrystals.presentation.command.StatsCommand;
import com.meltavia.fastcrystals.presentation.gui.FastCrystalsGUI;
import com.meltavia.fastcrystals.presentation.listener.GUIListener;
import com.meltavia.fastcrystals.presentation.listener.ModUpgradeGUIListener;
import com.meltavia.fastcrystals.presentation.listener.PlayerJoinListener;
import com.meltavia.fastcrystals.sync.SyncSessionManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin entrypoint for FastCrystals.
 */
public final class FastCrystalsPlugin extends JavaPlugin {
    private static final int BSTATS_PLUGIN_ID = 22222;

    /**
     * These fields hold only the services that onDisable must stop or flush, and each stays null
     * if onEnable returned before creating it.
     */
    private ConfigManager configManager;
    private SettingsRepository settingsRepository;
    private CrystalEntityTracker crystalEntityTracker;
    private OptimizationProfileService optimizationProfileService;
    private OptimizationService optimizationService;
    private StatisticsService statisticsService;
    private SyncSessionManager syncSessionManager;

    @Override
    public void onEnable() {
        // This check comes first because OptimizationService registers its listener through the
        // PacketEvents API; returning here leaves every field null, so onDisable only logs.
        Plugin packetEvents = getServer().getPluginManager().getPlugin("packetevents");
        if (packetEvents == null || !packetEvents.isEnabled()) {
            getLogger().severe("PacketEvents dependency is missing or disabled. FastCrystals 1.5.0 cannot load without it.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The bundled config is written only if none exists yet, so getConfig on the next line
        // reads the server's copy.
        saveDefaultConfig();
        configManager = new ConfigManager(getConfig());

        settingsRepository = new YamlSettingsRepository(this);
        // Settings are loaded before any service or listener that reads them is built, and saveAll
        // in onDisable writes them back.
        settingsRepository.loadAll();

        BedrockPlayerDetector bedrockPlayerDetector = new BedrockPlayerDetector();
        optimizationProfileService = new OptimizationProfileService(configManager, bedrockPlayerDetector);

        crystalEntityTracker = new CrystalEntityTracker(this);
        // Tracking starts before OptimizationService is built, because attack handling asks the
        // tracker whether an entity is a known crystal.
        crystalEntityTracker.startTracking();

        statisticsService = new StatisticsService(this, configManager);
        optimizationService = new OptimizationService(
                this,
                settingsRepository,
                statisticsService,
                crystalEntityTracker,
                optimizationProfileService
        );

        FastCrystalsGUI fastCrystalsGUI = new FastCrystalsGUI(configManager, settingsRepository, optimizationProfileService);
        getServer().getPluginManager().registerEvents(new GUIListener(fastCrystalsGUI), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(settingsRepository, crystalEntityTracker), this);
        // The sync manager is started here and also registered as an event listener, and
        // ModUpgradeGUIListener receives the same instance.
        syncSessionManager = new SyncSessionManager(this, settingsRepository);
        syncSessionManager.start();
        getServer().getPluginManager().registerEvents(syncSessionManager, this);
        getServer().getPluginManager().registerEvents(new ModUpgradeGUIListener(this, syncSessionManager), this);

        StatsCommand statsCommand = new StatsCommand(statisticsService, settingsRepository, configManager);
        FastCrystalsCommand fastCrystalsCommand = new FastCrystalsCommand(fastCrystalsGUI, statsCommand, configManager);
        PluginCommand command = getCommand("fastcrystals");

        // By this point the tracker and sync manager are already running; disablePlugin triggers
        // onDisable, which stops them because their fields are set.
        if (command == null) {
            getLogger().severe("Command 'fastcrystals' is missing from plugin.yml. Disabling FastCrystals.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        command.setExecutor(fastCrystalsCommand);
        command.setTabCompleter(fastCrystalsCommand);

        // Interception starts last, so attack packets are handled only once the listeners and the
        // command are in place.
        optimizationService.startInterception();

        new Metrics(this, BSTATS_PLUGIN_ID);
        getLogger().info("FastCrystals v1.5.0 (Spigot / PacketEvents + optional Fabric Ultra Sync) has been enabled successfully.");
    }

    @Override
    public void onDisable() {
        // Interception is removed before the tracker stops, so the packet listener is gone by the
        // time tracking ends; settings are then saved and statistics shut down.
        if (syncSessionManager != null) {
            syncSessionManager.stop();
        }

        if (optimizationService != null) {
            optimizationService.stopInterception();
        }

        if (crystalEntityTracker != null) {
            crystalEntityTracker.stopTracking();
        }

        if (settingsRepository != null) {
            settingsRepository.saveAll();
        }

        if (statisticsService != null) {
            statisticsService.shutdown();
        }

        getLogger().info("FastCrystals v1.5.0 has been disabled.");
    }
}
