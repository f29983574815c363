// Stand-in for the Spigot server API: finds, disables and wires plug-ins; implemented by the stand-in server.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);
}
