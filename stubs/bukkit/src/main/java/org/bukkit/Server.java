// Stand-in for the Minecraft server and its Bukkit API: only the members the plugin calls.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    ConsoleCommandSender getConsoleSender();

    BukkitScheduler getScheduler();

    /** Sends the message to every player and the console; returns how many received it. */
    int broadcastMessage(String message);
}
