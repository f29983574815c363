// Stand-in for the Spigot server API: an event that the server passes to listeners.
package org.bukkit.event;

public abstract class Event {
}
