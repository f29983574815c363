// Stand-in for the PacketEvents API: keeps packet listeners and hands each packet event to them in priority order.
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    /** LOWEST first, MONITOR last; equal priorities keep the order they were registered in. */
    public PacketListenerCommon registerListener(PacketListenerCommon listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketListenerCommon::getPriority));
        return listener;
    }

    public void unregisterListener(PacketListenerCommon listener) {
        listeners.remove(listener);
    }

    public void callEvent(ProtocolPacketEvent event) {
        for (PacketListenerCommon listener : listeners) {
            if (event instanceof PacketReceiveEvent receive) {
                listener.onPacketReceive(receive);
            } else if (event instanceof PacketSendEvent send) {
                listener.onPacketSend(send);
            }
        }
    }
}
