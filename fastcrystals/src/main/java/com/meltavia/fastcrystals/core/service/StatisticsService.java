/*
 * Counts optimized and normal interactions and processing times through a PerformanceTracker, and
 * clears them on a repeating asynchronous timer. The constructor starts that timer and shutdown
 * cancels it, so it must be called on plugin disable. The other methods pass straight through to
 * the tracker.
 */
package com.meltavia.fastcrystals.core.service;

import com.meltavia.fastcrystals.infrastructure.config.ConfigManager;
import com.meltavia.fastcrystals.infrastructure.metrics.PerformanceTracker;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Performance monitor and metrics scheduler. Tracks global interactions and resets them at configured intervals.
 */
public class StatisticsService {

    private final PerformanceTracker tracker;
    private final BukkitTask resetTask;

    public StatisticsService(JavaPlugin plugin, ConfigManager configManager) {
        this.tracker = new PerformanceTracker();

        // Run periodic reset task on an asynchronous scheduler
        int intervalMinutes = Math.max(1, configManager.getStatsResetInterval());
        // Minutes become server ticks at 20 per second, so 5 minutes gives 5*60*20 = 6000 ticks;
        // the long literals keep the product in long.
        long intervalTicks = intervalMinutes * 60L * 20L;

        // The initial delay equals the period, so the first reset comes one full interval after
        // construction rather than at once.
        this.resetTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            tracker.reset();
            if (configManager.isDebugMode()) {
                plugin.getLogger().info("Performance statistics were automatically reset.");
            }
        }, intervalTicks, intervalTicks);
    }

    public void recordOptimized() {
        tracker.addOptimizedInteraction();
    }

    public void recordNormal() {
        tracker.addNormalInteraction();
    }

    public void recordTime(long durationNs) {
        tracker.recordProcessingTime(durationNs);
    }

    public int getOptimizedInteractions() {
        return tracker.getOptimizedCount();
    }

    public int getNormalInteractions() {
        return tracker.getNormalCount();
    }

    public int getTotalInteractions() {
        return tracker.getTotalInteractions();
    }

    public double getOptimizationRate() {
        return tracker.getOptimizationRate();
    }

    public double getAverageProcessingTime() {
        return tracker.getAverageProcessingTimeMs();
    }

    public double getInteractionsPerSecond() {
        return tracker.getInteractionsPerSecond();
    }

    public long getUptimeMs() {
        return tracker.getUptimeMs();
    }

    /**
     * Cancels active schedulers on plugin shutdown.
     */
    public void shutdown() {
        // This check lets shutdown run more than once without cancelling the task twice.
        if (resetTask != null && !resetTask.isCancelled()) {
            resetTask.cancel();
        }
    }
}
