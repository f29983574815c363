// Stand-in for the PacketEvents API: entity type constants; only END_CRYSTAL.
package com.github.retrooper.packetevents.protocol.entity.type;

public final class EntityTypes {
    /**
     * END_CRYSTAL is a bare object with no name or id here, unlike PacketEvents' entity types.
     */
    public static final EntityType END_CRYSTAL = new EntityType() {
    };

    private EntityTypes() {}
}
