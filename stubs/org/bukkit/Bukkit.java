// Stand-in for the Bukkit API: broadcasts through the stand-in server.
package org.bukkit;

public final class Bukkit {
    static Server server;

    /**
     * Returns nothing here, unlike Bukkit, which returns a recipient count.
     */
    public static void broadcastMessage(String message) {
        server.broadcastMessage(message);
    }
}
