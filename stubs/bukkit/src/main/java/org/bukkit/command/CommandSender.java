// Stand-in for the Minecraft server and its Bukkit API: only the members the plugin calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);
}
