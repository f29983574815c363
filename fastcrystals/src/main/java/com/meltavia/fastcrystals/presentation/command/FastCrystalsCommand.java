/*
 * Handles the plugin's command. A single "stats" argument prints statistics for holders of
 * fastcrystals.admin, and anything else opens the GUI for a player holding fastcrystals.use. Tab
 * completion offers "stats" only to admins.
 */
package com.meltavia.fastcrystals.presentation.command;

import com.meltavia.fastcrystals.infrastructure.config.ConfigManager;
import com.meltavia.fastcrystals.presentation.gui.FastCrystalsGUI;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class FastCrystalsCommand implements CommandExecutor, TabCompleter {
    private final FastCrystalsGUI gui;
    private final StatsCommand statsCommand;
    private final ConfigManager configManager;

    public FastCrystalsCommand(FastCrystalsGUI gui, StatsCommand statsCommand, ConfigManager configManager) {
        this.gui = gui;
        this.statsCommand = statsCommand;
        this.configManager = configManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The stats branch is checked first and accepts any sender, so the console can run it. The
        // match ignores case.
        if (args.length == 1 && args[0].equalsIgnoreCase("stats")) {
            if (!sender.hasPermission("fastcrystals.admin")) {
                sender.sendMessage(configManager.getMessage("no-permission"));
                return true;
            }

            statsCommand.execute(sender);
            return true;
        }

        // Any other argument list, including unknown words or more than one argument, also reaches
        // this branch and opens the GUI.
        if (sender instanceof Player player) {
            if (!player.hasPermission("fastcrystals.use")) {
                player.sendMessage(configManager.getMessage("no-permission"));
                return true;
            }
            gui.open(player);
            return true;
        }

        // Every path returns true, so Bukkit never prints the command's usage text.
        sender.sendMessage(configManager.getMessage("only-players"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && sender.hasPermission("fastcrystals.admin")) {
            String partial = args[0].toLowerCase();
            // An empty partial matches, so "stats" is suggested before anything is typed.
            if ("stats".startsWith(partial)) {
                return List.of("stats");
            }
        }
        return Collections.emptyList();
    }
}
