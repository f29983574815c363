/*
 * Holds one player's Fast Crystals on/off flag under a UUID that is fixed at construction; only
 * the flag can change afterwards, through setEnabled.
 */
package com.meltavia.fastcrystals.core.model;

import java.util.UUID;

/**
 * A player's Fast Crystals preference. The flag is set on the main thread and read from packet
 * threads, so it is volatile.
 */
public class PlayerSettings {
    private final UUID playerUuid;
    private volatile boolean enabled;

    public PlayerSettings(UUID playerUuid, boolean enabled) {
        this.playerUuid = playerUuid;
        this.enabled = enabled;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
