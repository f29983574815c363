// Stand-in for the Spigot server API: the legacy colour and format codes that the plug-in names.
package org.bukkit;

public enum ChatColor {
    DARK_RED('4'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e'),
    WHITE('f'),
    BOLD('l'),
    UNDERLINE('n');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorx";

    private final String code;

    ChatColor(char code) {
        this.code = String.valueOf(COLOR_CHAR) + code;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Replaces the alternate character by the section sign wherever a known code follows it; any
     * other use of the character stays as written.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            char next = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == altColorChar && CODES.indexOf(next) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = next;
            }
        }
        return new String(chars);
    }
}
