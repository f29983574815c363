// Stand-in for the PacketEvents API: the static entry point to the API that the packetevents plug-in sets.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI<?> api;

    private PacketEvents() {}

    public static PacketEventsAPI<?> getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI<?> api) {
        PacketEvents.api = api;
    }
}
