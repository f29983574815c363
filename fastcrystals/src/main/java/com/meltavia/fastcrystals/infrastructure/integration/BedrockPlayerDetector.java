/*
 * Decides whether a player UUID belongs to a Bedrock client by asking the Floodgate API and then
 * the Geyser API through reflection, so the class still loads and answers false when neither is
 * installed.
 */
package com.meltavia.fastcrystals.infrastructure.integration;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BedrockPlayerDetector {
    /**
     * Caches both true and false answers, so the reflective lookup for a given UUID runs once for
     * the life of this object.
     */
    private final ConcurrentMap<UUID, Boolean> cache = new ConcurrentHashMap<>();

    public boolean isBedrockPlayer(UUID uuid) {
        return this.cache.computeIfAbsent(uuid, this::detectBedrockPlayer);
    }

    private boolean detectBedrockPlayer(UUID uuid) {
        // Geyser is tried only when Floodgate is absent or answers false.
        if (invokeBooleanApi("org.geysermc.floodgate.api.FloodgateApi", "getInstance", "isFloodgatePlayer", uuid)) {
            return true;
        }

        return invokeBooleanApi("org.geysermc.geyser.api.GeyserApi", "getInstance", "isBedrockPlayer", uuid);
    }

    private boolean invokeBooleanApi(String apiClassName, String instanceMethodName, String detectionMethodName, UUID uuid) {
        try {
            Class<?> apiClass = Class.forName(apiClassName);
            Method getInstance = apiClass.getMethod(instanceMethodName);
            Object api = getInstance.invoke(null);
            Method isBedrockPlayer = api.getClass().getMethod(detectionMethodName, UUID.class);
            Object result = isBedrockPlayer.invoke(api, uuid);
            // A non-Boolean result counts as false, and a missing class or method or a failed
            // invoke falls into the catch below, which also returns false.
            return result instanceof Boolean && (Boolean) result;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
