/*
 * Watches outgoing packets through PacketEvents and keeps, for each receiving player, a copy of
 * every end-crystal spawn packet sent to them until a destroy packet for that entity id follows.
 * startTracking registers the listener once, and stopTracking removes it and wipes all state.
 * Between the two, spawns add snapshots, destroys remove them, and other code queries by player
 * UUID and entity id. Each snapshot can rebuild an equivalent spawn packet.
 */
package com.meltavia.fastcrystals.infrastructure.tracking;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.plugin.java.JavaPlugin;

public final class CrystalEntityTracker {
    private final JavaPlugin plugin;
    /**
     * Maps viewer UUID to (entity id to snapshot). Entity ids are kept per viewer because each
     * snapshot records a packet sent to one client. Concurrent maps let packet callbacks and
     * lookups use it at the same time without extra locking.
     */
    private final ConcurrentMap<UUID, ConcurrentMap<Integer, CrystalSnapshot>> trackedCrystals = new ConcurrentHashMap<>();
    /**
     * Non-null exactly while a listener is registered, which also guards against registering
     * twice.
     */
    private PacketListenerCommon packetListener;

    public CrystalEntityTracker(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void startTracking() {
        if (packetListener != null) {
            return;
        }

        packetListener = PacketEvents.getAPI().getEventManager().registerListener(new PacketListenerAbstract(PacketListenerPriority.MONITOR) {
            @Override
            public void onPacketSend(PacketSendEvent event) {
                // Sends that are already cancelled are skipped, so crystals the client never
                // receives are not recorded. Monitor priority runs this after the other listener
                // priorities.
                if (event.isCancelled()) {
                    return;
                }
                // Packet types are matched by name, and every other type is ignored.
                if (event.getPacketType().getName().equals("SPAWN_ENTITY")) {
                    handleSpawn(event);
                } else if (event.getPacketType().getName().equals("DESTROY_ENTITIES")) {
                    handleDestroy(event);
                }
            }
        });
    }

    public void stopTracking() {
        if (packetListener != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(packetListener);
            packetListener = null;
        }
        // Snapshots are cleared even when no listener was registered.
        trackedCrystals.clear();
    }

    public boolean isTrackedCrystal(UUID playerId, int entityId) {
        Map<Integer, CrystalSnapshot> playerMap = trackedCrystals.get(playerId);
        return playerMap != null && playerMap.containsKey(entityId);
    }

    public CrystalSnapshot getSnapshot(UUID playerId, int entityId) {
        Map<Integer, CrystalSnapshot> playerMap = trackedCrystals.get(playerId);
        return playerMap == null ? null : playerMap.get(entityId);
    }

    public void clearPlayer(UUID playerId) {
        trackedCrystals.remove(playerId);
    }

    private void handleSpawn(PacketSendEvent event) {
        UUID playerId = event.getUser().getUUID();
        // A user with no UUID yet has no key to file the snapshot under.
        if (playerId == null) {
            return;
        }

        WrapperPlayServerSpawnEntity packet = new WrapperPlayServerSpawnEntity(event);
        if (packet.getEntityType() != EntityTypes.END_CRYSTAL) {
            return;
        }

        CrystalSnapshot snapshot = new CrystalSnapshot(
                packet.getEntityId(),
                packet.getUUID(),
                packet.getEntityType(),
                packet.getPosition(),
                packet.getPitch(),
                packet.getYaw(),
                packet.getHeadYaw(),
                packet.getData(),
                packet.getVelocity()
        );

        // A second spawn with the same entity id for the same viewer overwrites the earlier
        // snapshot.
        trackedCrystals.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>()).put(packet.getEntityId(), snapshot);
    }

    private void handleDestroy(PacketSendEvent event) {
        UUID playerId = event.getUser().getUUID();
        if (playerId == null) {
            return;
        }

        ConcurrentMap<Integer, CrystalSnapshot> playerMap = trackedCrystals.get(playerId);
        if (playerMap == null) {
            return;
        }

        WrapperPlayServerDestroyEntities packet = new WrapperPlayServerDestroyEntities(event);
        for (int entityId : packet.getEntityIds()) {
            playerMap.remove(entityId);
        }

        // Empty viewer maps are dropped so viewers with no crystals leave no entry behind. The
        // two-argument remove takes the entry out only while the key still maps to an equal map.
        if (playerMap.isEmpty()) {
            trackedCrystals.remove(playerId, playerMap);
        }
    }

    public record CrystalSnapshot(
            int entityId,
            Optional<UUID> uuid,
            EntityType entityType,
            Vector3d position,
            float pitch,
            float yaw,
            float headYaw,
            int data,
            Optional<Vector3d> velocity
    ) {
        /**
         * Rebuilds a spawn packet from the stored fields, so a crystal can be sent again with its
         * original id, UUID, position, rotation, data and velocity.
         */
        public WrapperPlayServerSpawnEntity toSpawnPacket() {
            return new WrapperPlayServerSpawnEntity(
                    entityId,
                    uuid,
                    entityType,
                    position,
                    pitch,
                    yaw,
                    headYaw,
                    data,
                    velocity
            );
        }
    }
}
