/*
 * Picks an optimization profile for a player. Bedrock clients get their own profile, and everyone
 * else is sorted by current ping against four ascending thresholds from ConfigManager, with
 * anything above the last threshold marked unplayable.
 */
package com.meltavia.fastcrystals.core.service;

import com.meltavia.fastcrystals.core.model.OptimizationProfile;
import com.meltavia.fastcrystals.infrastructure.config.ConfigManager;
import com.meltavia.fastcrystals.infrastructure.integration.BedrockPlayerDetector;

import org.bukkit.entity.Player;

public class OptimizationProfileService {

    private final ConfigManager configManager;
    private final BedrockPlayerDetector bedrockPlayerDetector;

    public OptimizationProfileService(ConfigManager configManager, BedrockPlayerDetector bedrockPlayerDetector) {
        this.configManager = configManager;
        this.bedrockPlayerDetector = bedrockPlayerDetector;
    }

    /**
     * Thresholds are tested in order and the first one the ping does not exceed wins, so they must
     * rise from safe to max; with a safe threshold of 50 and a balanced one of 100, a ping of 80
     * gives BALANCED and exactly 50 gives SAFE.
     */
    public OptimizationProfile resolve(Player player) {
        if (isBedrockPlayer(player)) {
            return OptimizationProfile.BEDROCK;
        }

        int ping = getPing(player);
        if (ping <= configManager.getSafeThreshold()) {
            return OptimizationProfile.SAFE;
        }
        if (ping <= configManager.getBalancedThreshold()) {
            return OptimizationProfile.BALANCED;
        }
        if (ping <= configManager.getHighThreshold()) {
            return OptimizationProfile.HIGH;
        }
        if (ping <= configManager.getMaxThreshold()) {
            return OptimizationProfile.MAX;
        }
        return OptimizationProfile.UNPLAYABLE;
    }

    public boolean isBedrockPlayer(Player player) {
        return bedrockPlayerDetector.isBedrockPlayer(player.getUniqueId());
    }

    /**
     * Negative pings clamp to 0, and a failing lookup also yields 0, which resolve treats as the
     * lowest possible ping.
     */
    public int getPing(Player player) {
        try {
            return Math.max(0, player.getPing());
        } catch (Exception e) {
            return 0;
        }
    }

    public String getProfileName(Player player) {
        return resolve(player).name();
    }
}
