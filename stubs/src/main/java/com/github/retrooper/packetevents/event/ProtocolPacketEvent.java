// Stand-in for the PacketEvents API: a packet on its way, with the user it belongs to.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public abstract class ProtocolPacketEvent {
    private final User user;
    private final PacketWrapper<?> wrapper;
    private boolean cancelled;

    protected ProtocolPacketEvent(User user, PacketWrapper<?> wrapper) {
        this.user = user;
        this.wrapper = wrapper;
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return wrapper.getPacketType();
    }

    /** The packet itself, which a wrapper built from this event reads. */
    public PacketWrapper<?> getLastUsedWrapper() {
        // Returns the wrapper the event was built with, so it is never null here, unlike
        // PacketEvents, where it stays null until a wrapper has read the event's bytes.
        return wrapper;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
