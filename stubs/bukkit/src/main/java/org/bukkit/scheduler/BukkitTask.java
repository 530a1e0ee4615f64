// Stand-in for the Minecraft server and its Bukkit API: only the members the plugin calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}
