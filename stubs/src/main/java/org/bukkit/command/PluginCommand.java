// Stand-in for the Spigot server API: a command that a plug-in's plugin.yml declares, run through its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /**
     * A disabled plug-in or one that set no executor handles nothing, and false is returned.
     */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Spigot throws a CommandException for a disabled plug-in and tests the command's
        // permission first; this stub returns false and checks no permission.
        if (!owningPlugin.isEnabled() || executor == null) {
            return false;
        }
        return executor.onCommand(sender, this, commandLabel, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owningPlugin.isEnabled() || completer == null) {
            return List.of();
        }
        return completer.onTabComplete(sender, this, alias, args);
    }
}
