/*
 * Checks graves on the flat test world around 0 0. A grave raised by a nightly roll or by the
 * grave command first shows two block displays, then stands as blocks at y 65 and 66: a mossy
 * brick headstone with a slab on top, a wall sign and a candle over coarse dirt. It spawns cursed
 * mobs in front of the sign and goes away when its headstone or slab is broken or when day comes.
 * The helpers find the sign side, the entities tagged cursed and the entities of one class, and
 * check that the ground anywhere a grave could touch is back as it was.
 */
package com.velranex.spooky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class GravesTest extends ServerTest {

    /** The side of the headstone that the sign hangs on. */
    static BlockFace signSide(Block head) {
        // The four horizontal faces are tried in order and the first holding a dark oak wall sign
        // wins; orElseThrow fails the test when none does.
        return Stream.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)
                .filter(face -> head.getRelative(face).getType() == Material.DARK_OAK_WALL_SIGN).findFirst().orElseThrow();
    }

    List<LivingEntity> cursed() {
        return world().getLivingEntities().stream().filter(e -> tagged(e, "cursed")).toList();
    }

    String kinds(Class<? extends Entity> kind) {
        // The world's full entity list is read, so items and xp orbs are included, not only living
        // entities.
        return world().entities.stream().filter(kind::isInstance).map(Entity::toString).toList().toString();
    }

    /** Grass at y 64 and what was filled at y 65 stand again everywhere a grave could have touched. */
    void assertGroundRestored(Material at65) {
        // The 61 by 61 square matches the area headstones() scans, so any grave raised near the
        // player at 0.5 0.5 falls inside it.
        for (int x = -30; x <= 30; x++) {
            for (int z = -30; z <= 30; z++) {
                assertEquals(Material.GRASS_BLOCK, world().getBlockAt(x, 64, z).getType());
                assertEquals(at65, world().getBlockAt(x, 65, z).getType());
                assertEquals(Material.AIR, world().getBlockAt(x, 66, z).getType());
            }
        }
    }

    @Test
    void graveRisesAtNightWithHeadstoneSlabSignAndCandles() throws Exception {
        start("graves: {chance: 1}\n");
        // 610 ticks after nightfall the rise is expected to be under way with two block displays;
        // 50 more ticks finish it and remove them.
        run("join Alex", "time 13000", "tick 610");
        assertEquals(2, world().entities.stream().filter(e -> e instanceof BlockDisplay).count());
        run("tick 50");
        assertTrue(world().entities.isEmpty());
        Block head = headstones().getFirst();
        assertEquals(Material.MOSSY_STONE_BRICK_SLAB, head.getRelative(BlockFace.UP).getType());
        BlockFace dir = signSide(head);
        // The sign reads R.I.P., a name, a span of two four-digit years and rest uneasy, and is
        // glowing and waxed; the pattern accepts any name.
        assertTrue(head.getRelative(dir).getState().toString().matches("DARK_OAK_WALL_SIGN\\[facing=" + dir
                + "] text: R\\.I\\.P\\. \\| .+ \\| \\d{4} - \\d{4} \\| rest uneasy \\(glowing\\) \\(waxed\\)"));
        // The candle block holds one to three lit candles.
        assertTrue(head.getRelative(dir, 2).getState().toString().matches("CANDLE\\[candles=[123],lit=true]"));
        // The sign faces the player at 0.5 0.5.
        assertTrue(Math.abs(head.getRelative(dir, 3).x() + 0.5) + Math.abs(head.getRelative(dir, 3).z() + 0.5)
                < Math.abs(head.x() + 0.5) + Math.abs(head.z() + 0.5));
        assertTrue(shown("Alex action bar: \u2620 A cursed grave rises nearby... break the headstone to lay it to rest."));
    }

    @Test
    void risenGraveSpawnsCursedMobsUpToItsLimit() throws Exception {
        start("graves: {mobs-per-grave: 2}\n");
        // The grave is expected to stay empty for 110 ticks, with the first cursed mob standing at
        // the centre of the block in front of the sign by tick 120.
        run("join Alex", "spooky grave Alex", "tick 110");
        assertTrue(cursed().isEmpty());
        run("tick 10");
        LivingEntity mob = cursed().getFirst();
        Block feet = headstones().getFirst().getRelative(signSide(headstones().getFirst()));
        assertEquals(feet.getLocation().add(0.5, 0, 0.5).toString(), mob.getLocation().toString());
        assertTrue(mob.toString().contains("\"Cursed " + mob.getClass().getSimpleName() + "\""));
        // 600 more ticks leave time for many spawns, yet mobs-per-grave 2 stops them at two.
        run("tick 600");
        assertEquals(2, cursed().size());
    }

    @Test
    void noCursedMobsWithoutASurvivalPlayerNear() throws Exception {
        start("");
        // In creative mode Alex no longer counts as a survival player nearby, so 400 ticks pass
        // without a spawn.
        run("join Alex", "spooky grave Alex", "gamemode Alex creative", "tick 400");
        assertTrue(cursed().isEmpty());
    }

    @Test
    void breakingTheHeadstoneCleansTheGrave() throws Exception {
        start("");
        // Grass over the whole area shows that cells first cleared for the grave and then built on
        // get their grass back rather than air.
        run("join Alex", "fill -30 65 -30 30 65 30 short_grass", "spooky grave Alex", "tick 60");
        Block head = headstones().getFirst();
        run("break Alex " + head.x() + " 65 " + head.z());
        // Cells touched twice, as air and then as grave blocks, get back what stood before.
        assertGroundRestored(Material.SHORT_GRASS);
        String items = kinds(Item.class);
        // Cleansing drops bones and gold nuggets as items and 25 xp as an orb.
        assertTrue(items.contains("item BONE x") && items.contains("item GOLD_NUGGET x"), items);
        assertTrue(kinds(ExperienceOrb.class).endsWith("xp 25]"));
        assertTrue(shown("Alex action bar: You laid the spirit to rest."));
    }

    @Test
    void onlyTheHeadstoneOrSlabOfARisenGraveCleansesIt() throws Exception {
        start("");
        run("join Alex", "spooky grave Alex", "tick 10");
        // After only 10 ticks the grave is still rising, so the first entity, a block display,
        // marks the headstone's cell, and breaking it during the rise is refused.
        Block head = world().entities.getFirst().getLocation().getBlock();
        String warning = "Alex action bar: The cursed earth won't budge. Break the headstone.";
        run("break Alex " + head.x() + " 65 " + head.z(), "tick 60");
        assertTrue(shown(warning));
        server.log.clear();
        Block sign = head.getRelative(signSide(head));
        // The sign of a finished grave is refused as well, while breaking the slab above the
        // headstone at y 66 cleanses the grave.
        run("break Alex " + sign.x() + " 65 " + sign.z());
        assertTrue(shown(warning));
        assertEquals(List.of(head), headstones());
        run("break Alex " + head.x() + " 66 " + head.z());
        assertTrue(headstones().isEmpty());
    }

    @Test
    void explosionsSpareGraveBlocks() throws Exception {
        start("");
        run("join Alex", "spooky grave Alex", "tick 60");
        Block head = headstones().getFirst();
        BlockFace dir = signSide(head);
        Block feet = head.getRelative(dir);
        // One entity explosion and one block explosion at the feet cell must leave slab, sign,
        // candle and coarse dirt, while y 63 below the feet turns to air, so ordinary blocks still
        // break.
        run("explode " + feet.x() + " 65 " + feet.z(), "explode " + feet.x() + " 65 " + feet.z() + " block");
        assertEquals(Material.MOSSY_STONE_BRICK_SLAB, head.getRelative(BlockFace.UP).getType());
        assertEquals(dir, signSide(head));
        assertEquals(Material.CANDLE, head.getRelative(dir, 2).getType());
        assertEquals(Material.COARSE_DIRT, head.getRelative(dir, 2).getRelative(BlockFace.DOWN).getType());
        assertEquals(Material.AIR, feet.getRelative(BlockFace.DOWN, 2).getType());
    }

    @Test
    void graveCrumblesByDay() throws Exception {
        start("graves: {chance: 1}\n");
        // 660 ticks after nightfall the grave has fully risen; time 0 and 20 ticks must crumble it
        // back to bare ground with air at y 65.
        run("join Alex", "time 13000", "tick 660");
        assertEquals(1, headstones().size());
        run("time 0", "tick 20");
        assertGroundRestored(Material.AIR);
    }

    @Test
    void gravesStayAtLeast16BlocksApart() throws Exception {
        start("");
        // Four requests near the same player: at least two must land, and every pair of headstones
        // stays at least 16 blocks apart (256 is 16 squared).
        run("join Alex", "spooky grave Alex", "spooky grave Alex", "spooky grave Alex", "spooky grave Alex", "tick 60");
        List<Block> heads = headstones();
        assertTrue(heads.size() >= 2);
        for (Block a : heads) {
            for (Block b : heads) {
                assertTrue(a == b || a.getLocation().distanceSquared(b.getLocation()) >= 256);
            }
        }
    }

    /**
     * Rows give max-active, cooldown minutes and expected graves: max 1 allows one grave; a
     * 5-minute cooldown allows one within 1260 ticks (63 seconds) even with max 6; max 2 with no
     * cooldown allows two.
     */
    @ParameterizedTest
    @CsvSource({"1, 0, 1", "6, 5, 1", "2, 0, 2"})
    void randomGravesKeepToMaxActiveAndThePlayerCooldown(int maxActive, int cooldown, int graves) throws Exception {
        start("graves: {chance: 1, max-active: " + maxActive + ", player-cooldown-minutes: " + cooldown + "}\n");
        run("join Alex", "time 13000", "tick 1260");
        assertEquals(graves, headstones().size());
    }
}
