// Stand-in for the Minecraft server and its Bukkit API: only the members the plugin calls.
package org.bukkit;

public enum ChatColor {
    AQUA('b'),
    RED('c'),
    GOLD('6'),
    GRAY('7'),
    GREEN('a'),
    YELLOW('e'),
    WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
