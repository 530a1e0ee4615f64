// Stand-in for the Minecraft server and its Bukkit API: only the members the plugin calls.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** Called once by the server that is starting. */
    public static void setServer(Server server) {
        // Replaces any server set before, whereas Bukkit throws on a second set.
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }
}
