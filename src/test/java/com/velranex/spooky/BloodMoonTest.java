/*
 * Drives the blood moon through console lines on the test server. Each test starts the plugin with
 * a YAML snippet that replaces the quiet defaults of ServerTest, then joins players, sets the
 * time, advances ticks and checks log lines, boss bars, per-player world borders and the mobs
 * tagged blood_mob. A moon rises when the time is set just before 13000 and ticks carry it past;
 * it sets the same way just before 23000. The last tests cover sleep refusal, the spawn cap near
 * each player and doubled drops, which they read from the last log line of the console's kill
 * command.
 */
package com.velranex.spooky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class BloodMoonTest extends ServerTest {

    /**
     * With chance 1 the moon is expected on the first night the test reaches, and a 2-second
     * interval (40 ticks) lets a blood mob appear within the 60 ticks ticked.
     */
    static final String MOON = "blood-moon: {chance: 1, spawn-interval-seconds: 2}\n";

    /**
     * Blood moon spawns are recognised only by the plugin's blood_mob byte tag, and only in the
     * first world.
     */
    List<LivingEntity> bloodMobs() {
        return world().getLivingEntities().stream().filter(e -> tagged(e, "blood_mob")).toList();
    }

    @Test
    void bloodMoonRisesAtNightfallAndSetsAtSunrise() throws Exception {
        start(MOON);
        // Time 12970 is 30 ticks before nightfall at 13000, so 60 ticks cross into night with room
        // left for the first spawn.
        run("join Alex", "time 12970", "tick 60");
        Player alex = player("Alex");
        assertTrue(shown("broadcast: \uD83E\uDE78 The Blood Moon rises... sleep is impossible tonight."));
        assertTrue(shown("Alex title: The Blood Moon Rises / Monsters grow stronger. Nobody sleeps. (1500/4000/1500 ms)"));
        // After 60 ticks the time is 13030, and (23000 - 13030) / 10000 night ticks gives the
        // expected 0.997 of the night still to come.
        assertEquals(0.997f, alex.bossBars.iterator().next().progress(), 0.001f);
        assertTrue(alex.worldBorder.toString().endsWith("warning 59999968"));
        LivingEntity mob = bloodMobs().getFirst();
        assertTrue(mob.toString().contains("\"Blood " + mob.getClass().getSimpleName() + "\""));
        assertEquals("[SPEED -1 0, STRENGTH -1 0]", mob.effects.toString());
        double distance = Math.hypot(mob.getX() - 0.5, mob.getZ() - 0.5);
        // Distance is measured on the ground plane from 0.5 0.5, where Alex stands, so height
        // plays no part.
        assertTrue(distance >= 15 && distance <= 33, "distance " + distance);

        // 22990 is 10 ticks before sunrise at 23000; 20 ticks cross into day, after which the bar,
        // the border and every blood mob must be gone.
        run("time 22990", "tick 20");
        assertTrue(alex.bossBars.isEmpty());
        assertNull(alex.worldBorder);
        assertTrue(bloodMobs().isEmpty());
        assertTrue(shown("Alex message: The Blood Moon sets. You survived... this time."));
    }

    @Test
    void onlyAllowedOverworldsGetBloodMoons() throws Exception {
        // The worlds list names only the nether, so the overworld is not allowed, and the nether
        // is still expected to get no moon.
        start(MOON + "worlds: [world_nether]\n");
        run("time 12970", "tick 60");
        server.worlds.forEach(world -> assertFalse(plugin.bloodMoon.isActive(world)));
    }

    @Test
    void nightIsFrom13000To23000() throws Exception {
        start("");
        // 13000 and 22999 count as night while 12999 and 23000 do not, so night is 13000 to 22999
        // inclusive.
        for (long time : new long[] {12999, 13000, 22999, 23000}) {
            world().setTime(time);
            assertEquals(time == 13000 || time == 22999, SpookyPlugin.isNight(world()), "time " + time);
        }
    }

    @Test
    void barAndRedScreenFollowPlayersInAndOutOfTheWorld() throws Exception {
        start("");
        // The moon starts in the overworld and Alex moves to the nether before any tick, so the
        // display must follow a change of world in both directions.
        run("join Alex", "spooky bloodmoon", "tp Alex 0 65 0 world_nether", "tick 20");
        Player alex = player("Alex");
        assertTrue(alex.bossBars.isEmpty());
        assertNull(alex.worldBorder);
        run("tp Alex 0 65 0", "tick 20");
        assertEquals(1, alex.bossBars.size());
        assertTrue(alex.worldBorder != null);
    }

    @Test
    void spawnsStopAtTheCapWithin48BlocksAndSunriseRemovesOnlyBloodMobs() throws Exception {
        // With mobs-per-player 1, the untagged zombie at 5 65 5 must not count toward the cap.
        start("blood-moon: {spawn-interval-seconds: 2, mobs-per-player: 1}\n");
        LivingEntity plain = world().spawn(world().getBlockAt(5, 65, 5).getLocation(), Zombie.class, z -> { });
        run("join Alex", "spooky bloodmoon", "tick 200");
        assertEquals(1, bloodMobs().size());
        // At 300 blocks the first blood mob is beyond the 48-block range, no longer counts toward
        // Alex's cap, and one more spawns.
        run("tp Alex 300 65 0", "tick 40");
        assertEquals(2, bloodMobs().size());
        run("spooky bloodmoon stop");
        // Only the plain zombie remains after stop, so removal picks mobs by tag, not by kind.
        assertEquals(List.of(plain), world().getLivingEntities().stream().filter(e -> !(e instanceof Player)).toList());
    }

    @Test
    void nobodySleepsDuringABloodMoon() throws Exception {
        start("");
        run("join Alex", "spooky bloodmoon", "sleep Alex");
        assertTrue(shown("Alex does not sleep"));
        assertTrue(shown("Alex action bar: You can't sleep during a Blood Moon."));
        run("spooky bloodmoon stop", "sleep Alex");
        assertTrue(shown("Alex sleeps"));
    }

    @Test
    void sleepIsAllowedWhenBlockSleepIsOff() throws Exception {
        start("blood-moon: {block-sleep: false}\n");
        run("join Alex", "spooky bloodmoon", "sleep Alex");
        assertTrue(shown("Alex sleeps"));
    }

    @Test
    void playerKillsOfMonstersUnderTheMoonDropDouble() throws Exception {
        start("");
        run("join Alex", "spooky bloodmoon");
        world().spawn(world().getBlockAt(1, 65, 1).getLocation(), Zombie.class, z -> { });
        run("kill Alex");
        // The console's kill gives one rotten flesh and 5 xp; under the moon both the drop list
        // and the xp are doubled.
        assertTrue(server.log.getLast().endsWith(": drops [ROTTEN_FLESH x1, ROTTEN_FLESH x1], xp 10"));
    }

    @Test
    void bloodMobsDropDoubleWithoutAMoonButOnlyForPlayerKills() throws Exception {
        start("");
        run("join Alex");
        LivingEntity bloodMob = world().spawn(world().getBlockAt(1, 65, 1).getLocation(), Zombie.class,
                z -> z.getPersistentDataContainer().set(plugin.key("blood_mob"), PersistentDataType.BYTE, (byte) 1));
        // No killer is set on this event, so a tagged mob's single bone and 5 xp must stay
        // unchanged.
        EntityDeathEvent noKiller = server.getPluginManager().callEvent(
                new EntityDeathEvent(bloodMob, new ArrayList<>(List.of(new ItemStack(Material.BONE))), 5));
        assertEquals(5, noKiller.getDroppedExp());
        assertEquals(1, noKiller.getDrops().size());
        run("kill Alex");
        assertTrue(server.log.getLast().endsWith(": drops [ROTTEN_FLESH x1, ROTTEN_FLESH x1], xp 10"));
        // An untagged zombie killed with no moon active keeps its single drop and 5 xp.
        world().spawn(world().getBlockAt(1, 65, 1).getLocation(), Zombie.class, z -> { });
        run("kill Alex");
        assertTrue(server.log.getLast().endsWith(": drops [ROTTEN_FLESH x1], xp 5"));
    }
}
