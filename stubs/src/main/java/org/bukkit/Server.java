// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The server, in memory: two worlds, the online players, a scheduler, events and one plugin,
 * loaded from the plugin.yml on the classpath. Everything shown is printed and kept in log.
 */
public class Server {
    public final List<World> worlds = List.of(new World("world", World.Environment.NORMAL),
            new World("world_nether", World.Environment.NETHER));
    public final List<Player> players = new ArrayList<>();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final List<String> log = new ArrayList<>();
    public JavaPlugin plugin;
    private final PluginManager pluginManager = new PluginManager();
    /** Persistent data of every player who has joined, kept while offline as a real server saves it. */
    private final Map<UUID, PersistentDataContainer> saved = new HashMap<>();
    private final File root;
    private Map<String, Map<String, Object>> commands;
    private Map<String, Map<String, Object>> permissions;

    public final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("CONSOLE message: " + text(message));
        }
    };

    /** Plugins keep their data under root/plugins/name. */
    public Server(File root) {
        this.root = root;
        Bukkit.server = this;
    }

    public static String text(Component component) {
        String plain = PlainTextComponentSerializer.plainText().serialize(component);
        return component.font() == null ? plain : plain + " [font " + component.font().asString() + "]";
    }

    public static String sound(Sound sound) {
        return sound.name().asString() + " " + sound.source() + " " + sound.volume() + " " + sound.pitch();
    }

    public void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws ReflectiveOperationException {
        Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        commands = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        plugin.onEnable();
        print(name + " enabled");
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
        print(plugin.getName() + " disabled");
    }

    /** Players who are not op have the permissions whose plugin.yml default is true. */
    public boolean isDefaultPermission(String permission) {
        return Boolean.TRUE.equals(permissions.getOrDefault(permission, Map.of()).get("default"));
    }

    public Player join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, op, id, saved.computeIfAbsent(id, k -> new PersistentDataContainer()));
        player.teleport(new Location(worlds.getFirst(), 0.5, 65, 0.5));
        players.add(player);
        print(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOnline(false);
        print(player.getName() + " left");
    }

    /** Each tick adds 1 to every world's time, then runs the tasks that are due. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            worlds.forEach(world -> world.setTime(world.getTime() + 1));
            scheduler.tick();
        }
    }

    /** Runs a command line typed by the sender, without the slash. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Map<String, Object> command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command."));
        } else if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(Component.text(String.valueOf(command.get("usage")).replace("<command>", words[0])));
        }
    }

    /** Completions for the argument after the given ones, as when the typed line ends with a space. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = (line.trim() + " _").split("\\s+");
        words[words.length - 1] = "";
        return commands.containsKey(words[0].toLowerCase())
                ? plugin.onTabComplete(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))
                : List.of();
    }
}
