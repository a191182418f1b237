// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static List<Player> getOnlinePlayers() {
        return List.copyOf(server.players);
    }

    public static Player getPlayerExact(String name) {
        return server.players.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public static Player getPlayer(UUID id) {
        return server.players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static List<World> getWorlds() {
        return server.worlds;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static void broadcast(Component message) {
        // Only one log line is printed, whereas Paper sends the message to each online player and
        // the console.
        server.print("broadcast: " + Server.text(message));
    }

    public static WorldBorder createWorldBorder() {
        return new WorldBorder();
    }
}
