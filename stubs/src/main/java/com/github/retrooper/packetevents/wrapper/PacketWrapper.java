// Stand-in for the PacketEvents API: the base of a packet's wrapper.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;

    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }
}
