// Stand-in for the PacketEvents API: a packet the server receives from a client.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketReceiveEvent extends ProtocolPacketEvent {

    public PacketReceiveEvent(User user, PacketWrapper<?> wrapper) {
        super(user, wrapper);
    }
}
