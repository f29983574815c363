// Stand-in for the PacketEvents API: a packet type, known by name.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {

    String getName();
}
