// Stand-in for the PacketEvents API: removes entities from a client.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    private final int[] entityIds;

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        super(() -> "DESTROY_ENTITIES");
        this.entityIds = entityIds.clone();
    }

    public WrapperPlayServerDestroyEntities(PacketSendEvent event) {
        // Takes the ids from the event's last wrapper, where PacketEvents reads the packet bytes.
        this(((WrapperPlayServerDestroyEntities) event.getLastUsedWrapper()).entityIds);
    }

    public int[] getEntityIds() {
        return entityIds.clone();
    }
}
