// Stand-in for the PacketEvents API: listener order, LOWEST first and MONITOR last.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
