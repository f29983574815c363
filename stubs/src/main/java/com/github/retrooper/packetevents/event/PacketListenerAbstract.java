// Stand-in for the PacketEvents API: the base class that plug-ins extend for packet listeners.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract extends PacketListenerCommon {

    protected PacketListenerAbstract(PacketListenerPriority priority) {
        super(priority);
    }
}
