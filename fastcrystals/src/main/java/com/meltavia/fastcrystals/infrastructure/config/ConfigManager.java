/*
 * Reads plugin settings from a Bukkit FileConfiguration, with a built-in default for every key. It
 * also turns the angle-bracket colour tags used in message text into Minecraft chat codes. Message
 * getters look up text under "messages.", fill placeholders or add the prefix, then pass the
 * result through the static colorize, which other code can also call directly.
 */
package com.meltavia.fastcrystals.infrastructure.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    /**
     * Held by reference rather than copied, and every getter reads it afresh, so later changes to
     * this configuration object show up on the next call.
     */
    private final FileConfiguration config;

    public ConfigManager(FileConfiguration config) {
        this.config = config;
    }

    /**
     * Puts the configured prefix in front of the message so both parts are colourized together. A
     * missing key yields a red notice naming the key, never null.
     */
    public String getMessage(String key) {
        String prefix = config.getString("messages.prefix", "<dark_gray>[<gold>FastCrystals</gold>] <reset>");
        String message = config.getString("messages." + key, "<red>Missing message: " + key + "</red>");
        return colorize(prefix + message);
    }

    /**
     * Like getMessage but without the prefix. Arguments are read in pairs: ("value", "3.50") turns
     * "<value>" into "3.50". A trailing argument with no partner is skipped by the loop bound.
     * Substitution happens before colourizing, so tags inside a value are converted too.
     */
    public String getRawMessage(String key, String... replacements) {
        String message = config.getString("messages." + key, "<red>Missing message: " + key + "</red>");
        if (replacements == null) {
            return colorize(message);
        }
        // replacements come as placeholder/value pairs
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace("<" + replacements[i] + ">", replacements[i + 1]);
        }
        return colorize(message);
    }

    public String getGuiTitle() {
        return colorize(config.getString("gui.title", "<gold><bold>Fast Crystals</bold></gold>"));
    }

    public String getSound(String key) {
        return config.getString("sounds." + key, "UI_BUTTON_CLICK");
    }

    public int getStatsResetInterval() {
        return config.getInt("statistics.reset-interval-minutes", 60);
    }

    public boolean isDebugMode() {
        return config.getBoolean("debug-mode", false);
    }

    public int getSafeThreshold() {
        return config.getInt("optimization.ping.safe", 50);
    }

    public int getBalancedThreshold() {
        return config.getInt("optimization.ping.balanced", 100);
    }

    public int getHighThreshold() {
        return config.getInt("optimization.ping.high", 150);
    }

    public int getMaxThreshold() {
        return config.getInt("optimization.ping.max", 350);
    }

    public int getBaseDestroyRepeats() {
        // Clamped to at least 1, so a configured 0 or a negative count becomes 1.
        return Math.max(1, config.getInt("optimization.base-destroy-repeats", 2));
    }

    public static String colorize(String input) {
        if (input == null) {
            return "";
        }

        String result = input;
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put("<black>", "\u00A70");
        replacements.put("<dark_blue>", "\u00A71");
        replacements.put("<dark_green>", "\u00A72");
        replacements.put("<dark_aqua>", "\u00A73");
        replacements.put("<dark_red>", "\u00A74");
        replacements.put("<dark_purple>", "\u00A75");
        replacements.put("<gold>", "\u00A76");
        replacements.put("<gray>", "\u00A77");
        replacements.put("<dark_gray>", "\u00A78");
        replacements.put("<blue>", "\u00A79");
        replacements.put("<green>", "\u00A7a");
        replacements.put("<aqua>", "\u00A7b");
        replacements.put("<red>", "\u00A7c");
        replacements.put("<light_purple>", "\u00A7d");
        replacements.put("<yellow>", "\u00A7e");
        replacements.put("<white>", "\u00A7f");
        replacements.put("<bold>", "\u00A7l");
        replacements.put("<italic>", "\u00A7o");
        replacements.put("<underlined>", "\u00A7n");
        replacements.put("<u>", "\u00A7n");
        replacements.put("<st>", "\u00A7m");
        replacements.put("<strikethrough>", "\u00A7m");
        replacements.put("<obfuscated>", "\u00A7k");
        replacements.put("<reset>", "\u00A7r");

        // Each opening tag is replaced by its section-sign code wherever it appears in the text.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }

        // Closing tags are only removed, so a colour or style stays in effect past its closing tag
        // until the next code or <reset>.
        result = result.replaceAll(
                "</(?:black|dark_blue|dark_green|dark_aqua|dark_red|dark_purple|gold|gray|dark_gray|blue|green|aqua|red|light_purple|yellow|white|bold|italic|underlined|u|st|strikethrough|obfuscated|reset)>",
                ""
        );

        // Ampersand codes written directly in the text are converted last, so both styles can be
        // mixed in one message.
        return ChatColor.translateAlternateColorCodes('&', result);
    }
}
