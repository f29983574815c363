// Stand-in for the PacketEvents API: one player's connection.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;
import java.util.function.Consumer;

public class User {
    private final UUID uuid;
    private final Consumer<PacketWrapper<?>> client;

    /**
     * @param client where a packet that leaves the server goes
     */
    public User(UUID uuid, Consumer<PacketWrapper<?>> client) {
        this.uuid = uuid;
        this.client = client;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Passes the send listeners first; a cancelled packet never leaves. */
    public void sendPacket(PacketWrapper<?> wrapper) {
        PacketSendEvent event = new PacketSendEvent(this, wrapper);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        if (!event.isCancelled()) {
            client.accept(wrapper);
        }
    }

    public void sendPacketSilently(PacketWrapper<?> wrapper) {
        client.accept(wrapper);
    }
}
