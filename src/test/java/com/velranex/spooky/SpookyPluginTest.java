/*
 * Covers setup and the spooky command on the test server. Tests check the config written or kept
 * on enable, the resource pack offered on join, the pack status that marks a player, the
 * bloodmoon, grave, scare, jumpscares and reload subcommands with their refusals and tab
 * completion, and cleanup on disable. Each test starts the plugin, feeds console lines such as
 * join, as, pack and tab, then reads the server log or the plugin's state. A player joined with op
 * may use the admin subcommands, while one joined without it is refused.
 */
package com.velranex.spooky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SpookyPluginTest extends ServerTest {

    /**
     * Forty lowercase hex digits, the shape of a SHA-1 hex digest; a mixed-case variant is
     * rejected further down.
     */
    static final String SHA1 = "0123456789abcdef0123456789abcdef01234567";
    static final String PACK = "resource-pack: {url: 'https://example.org/spooky.zip', sha1: " + SHA1
            + ", required: true}\n";

    @Test
    void enableWritesTheDefaultConfig() throws Exception {
        // With null settings ServerTest writes no config, so the plugin must copy its bundled
        // config.yml byte for byte.
        start(null);
        try (var jar = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(jar.readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(new File(dir, "plugins/Spooky/config.yml").toPath()));
        }
    }

    @Test
    void enableKeepsTheConfigStartsTimersAndOffersThePackToPlayersOnline() throws Exception {
        start(PACK, "Alex");
        assertTrue(Files.readString(new File(dir, "plugins/Spooky/config.yml").toPath()).contains(SHA1));
        // Enabling schedules three tasks, and a player online before enable is offered the pack at
        // once.
        assertEquals(3, server.scheduler.tasks.size());
        assertTrue(player("Alex").lastPackOffered != null);
    }

    @Test
    void joiningPlayerIsOfferedThePackNamedByItsHash() throws Exception {
        start(PACK);
        run("join Alex");
        // A name-based UUID of spooky-pack: followed by the hash, so the same hash gives the same
        // pack id on every run.
        UUID id = UUID.nameUUIDFromBytes(("spooky-pack:" + SHA1).getBytes(StandardCharsets.UTF_8));
        assertTrue(shown("Alex resource pack offered: id " + id + " url https://example.org/spooky.zip hash " + SHA1
                + " required true prompt Halloween sounds and visuals. \uD83C\uDF83"));
    }

    /**
     * Each case turns the pack off a different way: the enabled flag false, an empty url, or a
     * hash with uppercase letters.
     */
    @ParameterizedTest
    @ValueSource(strings = {"{enabled: false, url: u, sha1: " + SHA1 + "}", "{url: '', sha1: " + SHA1 + "}",
            "{url: u, sha1: 0123456789ABCDEF0123456789abcdef01234567}"})
    void noPackIsOfferedWhenDisabledWithoutUrlOrWithABadHash(String pack) throws Exception {
        start("resource-pack: " + pack + "\n");
        run("join Alex");
        assertNull(player("Alex").lastPackOffered);
    }

    @Test
    void packStatusMarksAndUnmarksThePlayer() throws Exception {
        start(PACK);
        // Status events for the offered id mark Alex, and a DECLINED event for some other random
        // id must not unmark him.
        run("join Alex", "pack Alex SUCCESSFULLY_LOADED", "pack Alex ACCEPTED", "pack Alex DOWNLOADED",
                "pack Alex DECLINED " + UUID.randomUUID());
        assertTrue(plugin.hasPack(player("Alex")));
        run("spooky scare Alex");
        // With the pack, the scare shows a private-use glyph in the spooky:scare font and plays
        // the pack's own scream.
        assertTrue(shown("Alex title: \uE000 [font spooky:scare] /  (0/900/250 ms)"));
        assertTrue(shown("Alex sound: spooky:scream MASTER 1.0 1.0 from self"));
        run("pack Alex FAILED_DOWNLOAD");
        assertFalse(plugin.hasPack(player("Alex")));
        // Quitting forgets the mark, so a rejoining player does not count as having the pack until
        // it loads again.
        run("pack Alex SUCCESSFULLY_LOADED", "quit Alex", "join Alex");
        assertFalse(plugin.hasPack(player("Alex")));
    }

    @Test
    void jumpscareOptOutLastsAfterRejoining() throws Exception {
        start("");
        run("join Alex", "as Alex spooky jumpscares off", "quit Alex", "join Alex");
        // The opt-out is kept as a no_jumpscares tag in the player's persistent data, which
        // outlives a rejoin.
        assertTrue(tagged(player("Alex"), "no_jumpscares"));
        run("as Alex spooky jumpscares on");
        assertFalse(tagged(player("Alex"), "no_jumpscares"));
    }

    @Test
    void bloodmoonCommandStartsAtNightfallAndStops() throws Exception {
        start("");
        // From the console the command moves the first world to nightfall at 13000, while a start
        // at 20000, already night, leaves the time alone.
        run("spooky bloodmoon");
        assertEquals(13000, world().getTime());
        assertTrue(plugin.bloodMoon.isActive(world()));
        run("spooky bloodmoon stop");
        assertFalse(plugin.bloodMoon.isActive(world()));
        run("time 20000", "spooky bloodmoon start");
        assertEquals(20000, world().getTime());
        World nether = Bukkit.getWorlds().get(1);
        // Run by a player, the command acts on the player's own world, so stopping the nether moon
        // leaves the overworld's running.
        run("join Alex op", "tp Alex 0 65 0 world_nether", "as Alex spooky bloodmoon");
        assertTrue(plugin.bloodMoon.isActive(nether));
        run("as Alex spooky bloodmoon stop");
        assertFalse(plugin.bloodMoon.isActive(nether));
        assertTrue(plugin.bloodMoon.isActive(world()));
    }

    @Test
    void graveCommandRaisesAGraveNearThePlayerEvenByDay() throws Exception {
        start("");
        run("join Alex", "spooky grave Alex", "tick 100");
        var heads = headstones();
        assertEquals(1, heads.size());
        double distance = Math.hypot(heads.getFirst().x() + 0.5, heads.getFirst().z() + 0.5);
        // The distance runs from the headstone block's centre to the world origin and must be 5 to
        // 19 blocks.
        assertTrue(distance >= 5 && distance <= 19, "distance " + distance);
    }

    @Test
    void scareCommandScaresThePlayerAtOnceThenDarknessAndHeartbeats() throws Exception {
        start("");
        run("join Alex", "spooky scare Alex");
        assertTrue(shown("Alex title: \u2620 / BEHIND YOU (0/900/250 ms)"));
        assertTrue(shown("Alex sound: minecraft:entity.ghast.scream MASTER 1.0 0.6 from self"));
        assertTrue(shown("Alex sound: minecraft:entity.enderman.scream MASTER 1.0 0.5 from self"));
        // After 80 ticks the follow-up steps have run, leaving the darkness effect and four warden
        // heartbeats.
        run("tick 80");
        assertEquals("[DARKNESS 100 0]", player("Alex").effects.toString());
        assertEquals(4, server.log.stream().filter(l -> l.contains("entity.warden.heartbeat")).count());
    }

    @Test
    void reloadRereadsConfigFromDisk() throws Exception {
        start("");
        // The file is replaced after enable, so only a real reread returns max-active 2 rather
        // than the default 6 passed to getInt.
        Files.writeString(new File(dir, "plugins/Spooky/config.yml").toPath(), "graves: {max-active: 2}");
        run("spooky reload");
        assertEquals(2, plugin.getConfig().getInt("graves.max-active", 6));
        assertTrue(shown("CONSOLE message: Spooky config reloaded."));
    }

    @Test
    void usageAndRefusals() throws Exception {
        start("");
        String usage = "CONSOLE message: Usage: /spooky bloodmoon [start|stop] | grave [player] | scare [player]"
                + " | jumpscares [on|off] | reload";
        // A missing or an unknown subcommand prints the usage line.
        run("spooky");
        assertTrue(shown(usage));
        server.log.clear();
        run("spooky haunt");
        assertTrue(shown(usage));
        run("join Bob");
        // Bob joined without op, so each admin subcommand gives exactly one refusal and has no
        // effect, and no moon starts.
        for (String command : List.of("bloodmoon", "grave", "scare", "reload")) {
            server.log.clear();
            run("as Bob spooky " + command);
            assertEquals(List.of("Bob message: You can't do that."), server.log);
        }
        assertFalse(plugin.bloodMoon.isActive(world()));
        // jumpscares sets the sender's own tag, so the console, not being a player, is refused.
        run("spooky jumpscares off");
        assertTrue(shown("CONSOLE message: You can't do that."));
    }

    @Test
    void graveAndScareNeedAnOnlineTargetAndGraveNeedsGround() throws Exception {
        start("");
        server.log.clear();
        // grave without a name from the console and scare with an offline name both fail the
        // player lookup.
        run("spooky grave", "spooky scare Nobody");
        assertEquals(List.of("CONSOLE message: Player not found.", "CONSOLE message: Player not found."), server.log);
        // Stone at y 64 is not accepted as natural ground, so no spot is found.
        run("join Alex", "fill -30 64 -30 30 64 30 stone", "spooky grave Alex");
        assertTrue(shown("CONSOLE message: No flat natural ground nearby for a grave, try somewhere else."));
        // Leaves above the ground leave no room for the slab.
        run("fill -30 64 -30 30 64 30 grass_block", "fill -30 66 -30 30 66 30 oak_leaves", "spooky grave Alex");
        assertEquals(2, server.log.stream().filter(l -> l.contains("No flat natural ground")).count());
    }

    @Test
    void tabCompletesSubcommandsThenTheirArguments() throws Exception {
        start("");
        // Completions depend on the sender: an op sees every subcommand and Bob only jumpscares,
        // while arguments complete to start and stop, on and off, or online names.
        run("join Alex op", "join Bob", "tab Alex spooky", "tab Bob spooky", "tab console spooky bloodmoon",
                "tab Bob spooky jumpscares", "tab Alex spooky scare");
        assertEquals(List.of("completions: [bloodmoon, grave, scare, jumpscares, reload]", "completions: [jumpscares]",
                "completions: [start, stop]", "completions: [on, off]", "completions: [Alex, Bob]"),
                server.log.stream().filter(l -> l.startsWith("completions")).toList());
    }

    @Test
    void disableEndsBloodMoonsAndRestoresGraves() throws Exception {
        start("");
        run("join Alex", "spooky bloodmoon", "spooky grave Alex", "tick 160");
        Player alex = player("Alex");
        assertEquals(1, headstones().size());
        assertTrue(world().getLivingEntities().stream().anyMatch(e -> tagged(e, "blood_mob")));
        // Disabling clears bars, borders, risen graves and blood mobs in every world without
        // waiting for sunrise.
        server.disable();
        assertTrue(alex.bossBars.isEmpty());
        assertNull(alex.worldBorder);
        assertTrue(headstones().isEmpty());
        for (World world : server.worlds) {
            assertTrue(world.getLivingEntities().stream().noneMatch(e -> tagged(e, "blood_mob")));
        }
    }
}
