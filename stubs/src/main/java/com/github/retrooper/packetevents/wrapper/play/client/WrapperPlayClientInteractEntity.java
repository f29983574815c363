// Stand-in for the PacketEvents API: a client's use of or attack on an entity.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    private final int entityId;
    private final InteractAction action;

    public WrapperPlayClientInteractEntity(int entityId, InteractAction action) {
        // The type here is only a named lambda, unlike PacketEvents, which uses a
        // PacketType.Play.Client constant.
        super(() -> "INTERACT_ENTITY");
        this.entityId = entityId;
        this.action = action;
    }

    /**
     * Copies fields from the wrapper the event carries, where PacketEvents decodes them from the
     * packet's bytes; an event carrying any other packet throws ClassCastException here.
     */
    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        this((WrapperPlayClientInteractEntity) event.getLastUsedWrapper());
    }

    private WrapperPlayClientInteractEntity(WrapperPlayClientInteractEntity packet) {
        this(packet.entityId, packet.action);
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractAction getAction() {
        return action;
    }

    public enum InteractAction {
        INTERACT,
        ATTACK,
        INTERACT_AT
    }
}
