/*
 * Sends a statistics report to a command sender, one configured message per line, filling each
 * line's <value> placeholder from StatisticsService and SettingsRepository. Lines come from
 * getRawMessage, so none carries the message prefix.
 */
package com.meltavia.fastcrystals.presentation.command;

import com.meltavia.fastcrystals.core.repository.SettingsRepository;
import com.meltavia.fastcrystals.core.service.StatisticsService;
import com.meltavia.fastcrystals.infrastructure.config.ConfigManager;

import java.util.Locale;

import org.bukkit.command.CommandSender;

public class StatsCommand {
    private final StatisticsService statisticsService;
    private final SettingsRepository settingsRepository;
    private final ConfigManager configManager;

    public StatsCommand(StatisticsService statisticsService, SettingsRepository settingsRepository, ConfigManager configManager) {
        this.statisticsService = statisticsService;
        this.settingsRepository = settingsRepository;
        this.configManager = configManager;
    }

    public void execute(CommandSender sender) {
        sender.sendMessage(configManager.getRawMessage("stats-header"));
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale. The same holds
        // for the rate and average-time lines below.
        sender.sendMessage(configManager.getRawMessage("stats-format",
                "value", String.format(Locale.ROOT, "%.2f", statisticsService.getInteractionsPerSecond())));
        sender.sendMessage(configManager.getRawMessage("stats-total",
                "value", Integer.toString(statisticsService.getTotalInteractions())));
        sender.sendMessage(configManager.getRawMessage("stats-optimized",
                "value", Integer.toString(statisticsService.getOptimizedInteractions())));
        sender.sendMessage(configManager.getRawMessage("stats-normal",
                "value", Integer.toString(statisticsService.getNormalInteractions())));
        // The doubled percent sign prints a literal %, so a rate of 12.5 becomes "12.50%".
        sender.sendMessage(configManager.getRawMessage("stats-rate",
                "value", String.format(Locale.ROOT, "%.2f%%", statisticsService.getOptimizationRate())));
        sender.sendMessage(configManager.getRawMessage("stats-avg-time",
                "value", String.format(Locale.ROOT, "%.4f", statisticsService.getAverageProcessingTime())));
        sender.sendMessage(configManager.getRawMessage("stats-uptime",
                "value", formatDuration(statisticsService.getUptimeMs())));
        sender.sendMessage(configManager.getRawMessage("stats-loaded-players",
                "value", Integer.toString(settingsRepository.getLoadedPlayerCount())));
        sender.sendMessage(configManager.getRawMessage("stats-stored-profiles",
                "value", Integer.toString(settingsRepository.getStoredPlayerCount())));
        sender.sendMessage(configManager.getRawMessage("stats-footer"));
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, dropping only leading zero units.
     * 3725000 ms is 3725 s, giving "1h 2m 5s". 65000 ms gives "1m 5s". 3600000 ms gives "1h 0m 0s"
     * because inner zeros stay.
     */
    private String formatDuration(long uptimeMs) {
        // Integer division drops leftover milliseconds, and a negative uptime is clamped to 0,
        // which prints "0s".
        long totalSeconds = Math.max(0L, uptimeMs / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) return hours + "h " + minutes + "m " + seconds + "s";
        if (minutes > 0L) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }
}
