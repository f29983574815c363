// Stand-in for the Floodgate API: answers from the players that the stand-in server let in as Bedrock players.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return bedrockPlayers.contains(uuid);
    }

    /** Called by the stand-in server when a player joins. */
    public void setFloodgatePlayer(UUID uuid, boolean bedrock) {
        if (bedrock) {
            bedrockPlayers.add(uuid);
        } else {
            bedrockPlayers.remove(uuid);
        }
    }
}
