// Stand-in for the PacketEvents API: an entity type.
package com.github.retrooper.packetevents.protocol.entity.type;

public interface EntityType {
}
