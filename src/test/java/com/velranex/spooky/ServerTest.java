package com.velranex.spooky;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Console;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plugin from plugin.yml into the stand-in server and drives it with console lines.
 */
abstract class ServerTest {

    /** Every roll fails unless a test's settings, written after these, replace the section. */
    private static final String QUIET = """
            blood-moon: {chance: 0}
            graves: {chance: 0, blood-moon-chance: 0}
            jumpscares: {chance: 0}
            """;

    @TempDir
    File dir;
    Server server;
    SpookyPlugin plugin;
    private Console console;

    /** Writes config.yml (none when settings is null) and enables the plugin with these players online. */
    void start(String settings, String... online) throws Exception {
        server = new Server(dir);
        for (String name : online) {
            server.join(name, false);
        }
        if (settings != null) {
            File config = new File(dir, "plugins/Spooky/config.yml");
            config.getParentFile().mkdirs();
            Files.writeString(config.toPath(), QUIET + settings);
        }
        plugin = (SpookyPlugin) server.load();
        console = new Console(server);
    }

    void run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
    }

    boolean shown(String line) {
        return server.log.contains(line);
    }

    World world() {
        return server.worlds.getFirst();
    }

    Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    boolean tagged(Entity entity, String key) {
        return entity.getPersistentDataContainer().has(new NamespacedKey(plugin, key), PersistentDataType.BYTE);
    }

    /** Headstones within 30 blocks of 0 0, where graves stand on the flat ground. */
    List<Block> headstones() {
        List<Block> found = new ArrayList<>();
        for (int x = -30; x <= 30; x++) {
            for (int z = -30; z <= 30; z++) {
                Block block = world().getBlockAt(x, 65, z);
                if (block.getType() == Material.MOSSY_STONE_BRICKS) {
                    found.add(block);
                }
            }
        }
        return found;
    }
}
