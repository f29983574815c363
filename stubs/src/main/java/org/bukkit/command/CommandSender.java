// Stand-in for the Spigot server API: whoever runs a command, the console or a player.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
