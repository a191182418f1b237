// Stand-in for the Paper server's console, written for Spooky; not Paper.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Starts the server with the plugin on the classpath, data under the working directory, and runs
 * the lines of standard input as an admin and players would act on a real server (see README).
 */
public final class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.load();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            console.run(line);
        }
        server.disable();
    }

    private Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static Block block(World world, String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        World world = server.worlds.getFirst();
        try {
            switch (w[0]) {
                case "" -> {
                }
                case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> server.quit(player(w[1]));
                case "as" -> server.dispatch(player(w[1]), rest(w, 2));
                case "tab" -> server.print("completions: " + server.complete(
                        w[1].equals("console") ? server.console : player(w[1]), rest(w, 2)));
                case "pack" -> {
                    Player player = player(w[1]);
                    UUID id = w.length > 3 ? UUID.fromString(w[3]) : player.lastPackOffered;
                    server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(player, id,
                            PlayerResourcePackStatusEvent.Status.valueOf(w[2].toUpperCase())));
                }
                case "tp" -> player(w[1]).teleport(new Location(w.length > 5 ? Bukkit.getWorlds().stream()
                        .filter(x -> x.getName().equals(w[5])).findFirst().orElseThrow() : world,
                        Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase()));
                case "time" -> server.worlds.forEach(x -> x.setTime(Long.parseLong(w[1])));
                case "tick" -> server.tick(Integer.parseInt(w[1]));
                case "sleep" -> server.print(w[1] + (server.getPluginManager()
                        .callEvent(new PlayerBedEnterEvent(player(w[1]))).isCancelled() ? " does not sleep" : " sleeps"));
                case "break" -> {
                    Player player = player(w[1]);
                    Block block = block(player.getWorld(), w, 2);
                    if (server.getPluginManager().callEvent(new BlockBreakEvent(block, player)).isCancelled()) {
                        server.print("break cancelled");
                    } else {
                        // The block just turns to air with physics; unlike a real server, no item
                        // drops and no tool is checked.
                        block.setType(Material.AIR, true);
                        server.print("broken");
                    }
                }
                case "kill" -> kill(player(w[1]));
                case "explode" -> {
                    Block center = block(world, w, 1);
                    List<Block> blocks = new ArrayList<>();
                    // Every non-air block within a sphere of radius 2 is taken, with no blast
                    // resistance or power, unlike the game's ray-based explosions.
                    for (int x = -2; x <= 2; x++) {
                        for (int y = -2; y <= 2; y++) {
                            for (int z = -2; z <= 2; z++) {
                                Block block = world.getBlockAt(center.x() + x, center.y() + y, center.z() + z);
                                if (x * x + y * y + z * z <= 4 && !block.getType().isAir()) {
                                    blocks.add(block);
                                }
                            }
                        }
                    }
                    server.getPluginManager().callEvent(w.length > 4 && w[4].equals("block")
                            ? new BlockExplodeEvent(blocks) : new EntityExplodeEvent(blocks));
                    blocks.forEach(block -> block.setType(Material.AIR, true));
                    server.print("explosion destroyed " + blocks.size() + " blocks");
                }
                case "fill" -> {
                    Block a = block(world, w, 1);
                    Block b = block(world, w, 4);
                    for (int x = Math.min(a.x(), b.x()); x <= Math.max(a.x(), b.x()); x++) {
                        for (int y = Math.min(a.y(), b.y()); y <= Math.max(a.y(), b.y()); y++) {
                            for (int z = Math.min(a.z(), b.z()); z <= Math.max(a.z(), b.z()); z++) {
                                world.getBlockAt(x, y, z).setType(Material.valueOf(w[7].toUpperCase()), false);
                            }
                        }
                    }
                }
                case "block" -> server.print("block " + rest(w, 1) + ": " + block(world, w, 1).getState());
                case "entities" -> server.worlds.forEach(x -> x.entities.forEach(e -> server.print(e.toString())));
                default -> server.dispatch(server.console, line);
            }
        } catch (RuntimeException e) {
            server.print("error: " + e);
        }
    }

    /** The player kills the nearest living entity that is not a player, with its usual drops. */
    private void kill(Player player) {
        LivingEntity dead = player.getWorld().getLivingEntities().stream().filter(e -> !(e instanceof Player))
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(player.getLocation())))
                .orElseThrow();
        dead.setKiller(player);
        // Each kind gets one fixed item and 5 xp, unlike the game's random loot tables.
        Material drop = dead instanceof Zombie ? Material.ROTTEN_FLESH : dead instanceof Skeleton ? Material.BONE
                : dead instanceof Spider ? Material.STRING : dead instanceof Creeper ? Material.GUNPOWDER
                : Material.REDSTONE;
        EntityDeathEvent event = server.getPluginManager().callEvent(
                new EntityDeathEvent(dead, new ArrayList<>(List.of(new ItemStack(drop))), 5));
        dead.remove();
        server.print(player.getName() + " killed " + dead + ": drops " + event.getDrops() + ", xp " + event.getDroppedExp());
    }
}
