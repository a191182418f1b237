/*
 * Raises temporary graves near survival players at night, spawns cursed undead from them, and puts
 * the terrain back when a grave is broken or crumbles. A once-a-second tick, started by start,
 * walks the shared graves list. It crumbles graves once night has ended and any keepUntil has
 * passed, and it paces mob spawns at risen graves that have a survival player nearby. Every 30th
 * tick it rolls a chance for each eligible player to call raiseNear. raiseNear picks a spot and
 * records the grave, then rise clears the site and animates display blocks until finish places the
 * headstone, sign and candle. Every block change goes through set, which snapshots the prior state
 * for restore, and the break and explosion handlers use those block sets to protect graves.
 */
package com.velranex.spooky;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.Candle;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Husk;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Stray;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

final class Graves implements Listener {

    /**
     * Block types a grave may stand on; fits requires one of these under each of its three
     * columns.
     */
    private static final Set<Material> GROUND = Set.of(
            Material.GRASS_BLOCK, Material.DIRT, Material.PODZOL, Material.COARSE_DIRT,
            Material.ROOTED_DIRT, Material.MYCELIUM, Material.MOSS_BLOCK, Material.SAND,
            Material.RED_SAND, Material.GRAVEL, Material.SNOW_BLOCK);
    /**
     * Pool for the sign's second line; finish replaces the pick with an online player's name one
     * time in four.
     */
    private static final String[] NAMES = {
            "Old Man Jenkins", "Mary Shelley", "Ichabod Crane", "Edgar A. Poe", "The Headless One",
            "Silent Sam", "Lady Mortimer", "Unknown Miner", "Steve's Cousin", "Grim Gregory",
            "Baron Bones", "Agatha Ash", "Count Rotwell", "Little Lucy", "Herobrine",
            "The Drowned Sailor", "Wicked Wilma", "Ezekiel Thorn"};

    private final SpookyPlugin plugin;
    private final NamespacedKey cursedKey;
    /**
     * Active graves, shared by tick, the event handlers and the rise animation; restore is the
     * only place entries are removed.
     */
    private final List<Grave> graves = new ArrayList<>();
    /**
     * Epoch milliseconds of each player's last raised grave, checked against the natural-raise
     * cooldown; forced raises also stamp it.
     */
    private final Map<UUID, Long> lastRaise = new HashMap<>();
    /**
     * Tick count since start; tick runs the raise roll only when this is a multiple of 30.
     */
    private int seconds;

    /**
     * A grave whose head is the headstone block and which runs two more blocks in dir: feet, which
     * gets the sign, then front, which gets the candle. originals holds the pre-change states in
     * change order, and blocks holds every changed block for graveAt. risen is set by finish and
     * gates spawning and cleansing. keepUntil stays 0 unless the grave was forced in daytime.
     * nextMob counts qualifying seconds to the next spawn, so the first mob comes on the fourth.
     */
    private static final class Grave {
        final Block head;
        final BlockFace dir;
        final List<BlockState> originals = new ArrayList<>();
        final Set<Block> blocks = new HashSet<>();
        boolean risen;
        long keepUntil;
        int mobs;
        int nextMob = 4;

        Grave(Block head, BlockFace dir) {
            this.head = head;
            this.dir = dir;
        }

        /**
         * Centre of the feet block at floor height, where undead appear.
         */
        Location spawnPoint() {
            return head.getRelative(dir).getLocation().add(0.5, 0, 0.5);
        }
    }

    Graves(SpookyPlugin plugin) {
        this.plugin = plugin;
        this.cursedKey = plugin.key("cursed");
    }

    void start() {
        // First call after 20 ticks and then every 20 ticks, so each tick call stands for about
        // one second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    private void tick() {
        seconds++;
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Iterates a copy because crumble removes graves from the list mid-loop.
        for (Grave grave : new ArrayList<>(graves)) {
            World world = grave.head.getWorld();
            // The default keepUntil of 0 means natural graves crumble as soon as night ends;
            // forced daytime graves last until their deadline.
            if (!SpookyPlugin.isNight(world) && System.currentTimeMillis() > grave.keepUntil) {
                crumble(grave);
                continue;
            }
            if (!grave.risen) continue;
            // The cap is read on every pass, so config changes apply to graves that have already
            // risen.
            int max = plugin.getConfig().getInt("graves.mobs-per-grave", 5);
            if (grave.mobs >= max) continue;
            Location at = grave.spawnPoint();
            // Spawning waits for a survival player within 32 blocks of the spawn point, and the
            // countdown is frozen while none is there.
            boolean hasTarget = world.getPlayers().stream().anyMatch(player ->
                    SpookyPlugin.isSurvival(player)
                            && player.getLocation().distanceSquared(at) < 32 * 32.0);
            if (!hasTarget) continue;
            // After a spawn, the next mob comes 6 to 10 qualifying seconds later.
            if (--grave.nextMob <= 0) {
                spawnUndead(grave, rng);
                grave.nextMob = 6 + rng.nextInt(5);
            }
        }
        // The per-grave work above still runs when graves are disabled; only new raises stop.
        if (seconds % 30 != 0 || !plugin.getConfig().getBoolean("graves.enabled", true)) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            World world = player.getWorld();
            if (!plugin.worldAllowed(world) || !SpookyPlugin.isNight(world)) continue;
            if (!SpookyPlugin.isSurvival(player)) continue;
            // With defaults a player has a 4% chance per 30-second roll, or 20% while bloodMoon
            // reports active, subject to the cooldown below.
            double chance = plugin.bloodMoon.isActive(world)
                    ? plugin.getConfig().getDouble("graves.blood-moon-chance", 0.20)
                    : plugin.getConfig().getDouble("graves.chance", 0.04);
            // For example, 5 minutes gives 300000 ms, and a player with no entry uses 0, so they
            // pass at once.
            long cooldownMs = plugin.getConfig().getLong("graves.player-cooldown-minutes", 5) * 60_000L;
            if (System.currentTimeMillis() - lastRaise.getOrDefault(player.getUniqueId(), 0L) < cooldownMs) continue;
            if (rng.nextDouble() < chance) {
                raiseNear(player, false);
            }
        }
    }

    /**
     * Tries up to 30 random columns in a ring around the player and raises a grave at the first
     * that fits, returning whether one was placed. Forced calls skip the max-active cap and search
     * 6 to 18 blocks out instead of 12 to 24. In daytime they also keep the grave for ten minutes,
     * since 600000 ms is 10 minutes.
     */
    boolean raiseNear(Player player, boolean forced) {
        if (!forced && graves.size() >= plugin.getConfig().getInt("graves.max-active", 6)) return false;
        World world = player.getWorld();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 30; attempt++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            double distance = (forced ? 6 : 12) + rng.nextDouble() * 12;
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
            // x >> 4 turns a block coordinate into its chunk coordinate, so columns in unloaded
            // chunks are skipped before the height lookup.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            double dx = player.getX() - x;
            double dz = player.getZ() - z;
            // The grave points along the dominant axis toward the player. For example, with the
            // player 10 blocks east and 3 south of the head, dx=10 and dz=3 give EAST, so the sign
            // and candle lie on the player's side.
            BlockFace dir = Math.abs(dx) > Math.abs(dz)
                    ? (dx > 0 ? BlockFace.EAST : BlockFace.WEST)
                    : (dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH);
            // The head goes one above the highest motion-blocking, non-leaf block, so the grave
            // sits on the surface.
            int surface = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
            Block head = world.getBlockAt(x, surface + 1, z);
            if (!fits(head, dir) || tooCloseToOther(head)) continue;
            Grave grave = new Grave(head, dir);
            if (forced && !SpookyPlugin.isNight(world)) {
                grave.keepUntil = System.currentTimeMillis() + 600_000L;
            }
            graves.add(grave);
            lastRaise.put(player.getUniqueId(), System.currentTimeMillis());
            rise(grave, rng);
            return true;
        }
        return false;
    }

    /**
     * Checks the head and the two blocks beyond it in dir; each needs GROUND below and replaceable
     * space in itself and in the block above.
     */
    private boolean fits(Block head, BlockFace dir) {
        for (int i = 0; i < 3; i++) {
            Block block = head.getRelative(dir, i);
            if (!GROUND.contains(block.getRelative(BlockFace.DOWN).getType())) return false;
            if (!replaceable(block) || !replaceable(block.getRelative(BlockFace.UP))) return false;
        }
        return true;
    }

    /**
     * Accepts air, or replaceable non-liquid blocks such as plants; liquids are refused even
     * though they count as replaceable.
     */
    private static boolean replaceable(Block block) {
        return block.getType().isAir() || (block.isReplaceable() && !block.isLiquid());
    }

    /**
     * True when a grave in the same world has its head within 16 blocks; the world test comes
     * first because Location.distanceSquared throws across worlds.
     */
    private boolean tooCloseToOther(Block head) {
        for (Grave grave : graves) {
            if (grave.head.getWorld().equals(head.getWorld())
                    && grave.head.getLocation().distanceSquared(head.getLocation()) < 16 * 16.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a block's first change is snapshotted, so originals keep the pre-grave state even when
     * finish overwrites blocks that rise had set to air. The false flag skips physics updates to
     * neighbours.
     */
    private void set(Grave grave, Block block, Material material) {
        if (grave.blocks.add(block)) {
            grave.originals.add(block.getState());
        }
        block.setType(material, false);
    }

    /**
     * Turns the ground under feet and front into dirt, clears the head column, feet and front, and
     * then starts a per-tick animation of two display blocks that begin 1.6 blocks down.
     */
    private void rise(Grave grave, ThreadLocalRandom rng) {
        World world = grave.head.getWorld();
        Block feet = grave.head.getRelative(grave.dir);
        Block front = feet.getRelative(grave.dir);
        set(grave, feet.getRelative(BlockFace.DOWN), rng.nextBoolean() ? Material.PODZOL : Material.COARSE_DIRT);
        set(grave, front.getRelative(BlockFace.DOWN), Material.COARSE_DIRT);
        for (Block block : List.of(grave.head, grave.head.getRelative(BlockFace.UP), feet, front)) {
            set(grave, block, Material.AIR);
        }
        BlockDisplay slab = risingDisplay(grave.head, Material.MOSSY_STONE_BRICKS);
        BlockDisplay capstone = risingDisplay(grave.head.getRelative(BlockFace.UP), Material.MOSSY_STONE_BRICK_SLAB);
        Location center = grave.head.getLocation().add(0.5, 0.2, 0.5);
        // Timeline: at tick 2 both displays interpolate to their true position over 50 ticks, and
        // dirt, souls and sound play on ticks 0, 4 and so on up to 48. At tick 54 the displays are
        // removed and finish runs.
        new BukkitRunnable() {
            int t;

            public void run() {
                // The new transformation is applied only after the displays have existed for two
                // ticks, so the interpolation starts from the lowered offset.
                if (t == 2) {
                    for (BlockDisplay display : List.of(slab, capstone)) {
                        display.setInterpolationDelay(0);
                        display.setInterpolationDuration(50);
                        display.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                                new Vector3f(1, 1, 1), new AxisAngle4f()));
                    }
                }
                if (t % 4 == 0 && t < 52) {
                    world.spawnParticle(Particle.BLOCK, center, 25, 0.6, 0.2, 0.6,
                            0, Material.COARSE_DIRT.createBlockData());
                    world.spawnParticle(Particle.SOUL, center, 3, 0.4, 0.3, 0.4, 0.02);
                    world.playSound(Sound.sound(Key.key("minecraft", "block.rooted_dirt.break"),
                            Sound.Source.BLOCK, 1.2f, 0.5f), center.getX(), center.getY(), center.getZ());
                }
                if (t == 54) {
                    slab.remove();
                    capstone.remove();
                    // If the grave left the list during the animation, as crumble or shutdown do,
                    // only the displays are removed and nothing is built.
                    if (!graves.contains(grave)) {
                        cancel();
                        return;
                    }
                    finish(grave, rng);
                    cancel();
                }
                t++;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Spawns a display that is not saved with the world, lowered 1.6 blocks by its transformation;
     * the consumer sets it up before it is added.
     */
    private BlockDisplay risingDisplay(Block block, Material material) {
        return block.getWorld().spawn(block.getLocation(), BlockDisplay.class, display -> {
            display.setBlock(material.createBlockData());
            display.setPersistent(false);
            display.setTransformation(new Transformation(new Vector3f(0, -1.6f, 0), new AxisAngle4f(),
                    new Vector3f(1, 1, 1), new AxisAngle4f()));
        });
    }

    /**
     * Builds the final grave: stone bricks and a slab on the head column, a wall sign on feet and
     * a lit candle on front. It then marks the grave risen and warns players within 40 blocks.
     */
    private void finish(Grave grave, ThreadLocalRandom rng) {
        World world = grave.head.getWorld();
        Block feet = grave.head.getRelative(grave.dir);
        Block front = feet.getRelative(grave.dir);
        set(grave, grave.head, Material.MOSSY_STONE_BRICKS);
        set(grave, grave.head.getRelative(BlockFace.UP), Material.MOSSY_STONE_BRICK_SLAB);
        set(grave, feet, Material.DARK_OAK_WALL_SIGN);
        // Facing is applied as separate block data because setType leaves the default facing; the
        // sign faces dir, away from the headstone.
        WallSign sign = (WallSign) Material.DARK_OAK_WALL_SIGN.createBlockData();
        sign.setFacing(grave.dir);
        feet.setBlockData(sign, false);
        // Text is written on the block state and pushed with update; waxing stops players from
        // editing it.
        if (feet.getState() instanceof Sign signState) {
            String victim = NAMES[rng.nextInt(NAMES.length)];
            List<? extends Player> online = List.copyOf(Bukkit.getOnlinePlayers());
            if (!online.isEmpty() && rng.nextInt(4) == 0) {
                victim = online.get(rng.nextInt(online.size())).getName();
            }
            // The death year is 1600 to 1899, and the birth year is 20 to 79 years earlier; for
            // example, year 1750 with a roll of 10 reads 1720 - 1750.
            int year = 1600 + rng.nextInt(300);
            SignSide side = signState.getSide(Side.FRONT);
            side.line(0, Component.text("R.I.P.", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            side.line(1, Component.text(victim));
            side.line(2, Component.text((year - 20 - rng.nextInt(60)) + " - " + year));
            side.line(3, Component.text("rest uneasy", NamedTextColor.DARK_GRAY, TextDecoration.ITALIC));
            side.setGlowingText(true);
            signState.setWaxed(true);
            signState.update(true, false);
        }
        set(grave, front, Material.CANDLE);
        Candle candle = (Candle) Material.CANDLE.createBlockData();
        // Holds one to three candles.
        candle.setCandles(1 + rng.nextInt(3));
        candle.setLit(true);
        front.setBlockData(candle, false);
        grave.risen = true;
        Location at = grave.head.getLocation().add(0.5, 1, 0.5);
        world.playSound(Sound.sound(Key.key("minecraft", "block.sculk_shrieker.shriek"),
                Sound.Source.HOSTILE, 2f, 0.7f), at.getX(), at.getY(), at.getZ());
        world.spawnParticle(Particle.SCULK_SOUL, at, 15, 0.4, 0.5, 0.4, 0.03);
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(at) < 40 * 40.0) {
                player.sendActionBar(Component.text(
                        "\u2620 A cursed grave rises nearby... break the headstone to lay it to rest.",
                        NamedTextColor.DARK_PURPLE));
            }
        }
    }

    /**
     * Picks one of four hostile types with equal odds, plays effects at the spawn point, names the
     * mob and tags it with a byte under cursedKey. mobs is never lowered when a mob dies, so the
     * cap counts every spawn.
     */
    private void spawnUndead(Grave grave, ThreadLocalRandom rng) {
        World world = grave.head.getWorld();
        Location at = grave.spawnPoint();
        Class<? extends Monster> kind = switch (rng.nextInt(4)) {
            case 0 -> Zombie.class;
            case 1 -> Skeleton.class;
            case 2 -> Husk.class;
            default -> Stray.class;
        };
        world.spawnParticle(Particle.BLOCK, at.clone().add(0, 0.3, 0), 40, 0.4, 0.3, 0.4,
                0, Material.COARSE_DIRT.createBlockData());
        world.spawnParticle(Particle.SOUL, at.clone().add(0, 0.8, 0), 8, 0.3, 0.5, 0.3, 0.02);
        world.playSound(Sound.sound(Key.key("minecraft", "entity.zombie_villager.converted"),
                Sound.Source.HOSTILE, 1.5f, 0.5f), at.getX(), at.getY(), at.getZ());
        world.spawn(at, kind, mob -> {
            mob.customName(Component.text("Cursed " + kind.getSimpleName(), NamedTextColor.DARK_PURPLE));
            mob.getPersistentDataContainer().set(cursedKey, PersistentDataType.BYTE, (byte) 1);
        });
        grave.mobs++;
    }

    /**
     * Linear search over all graves; returns null when no grave owns the block.
     */
    private Grave graveAt(Block block) {
        for (Grave grave : graves) {
            if (grave.blocks.contains(block)) return grave;
        }
        return null;
    }

    /**
     * Drops the grave from the list, then replays the snapshots in reverse change order, forcing
     * each type back without physics.
     */
    private void restore(Grave grave) {
        graves.remove(grave);
        for (int i = grave.originals.size() - 1; i >= 0; i--) {
            grave.originals.get(i).update(true, false);
        }
    }

    /**
     * The location is captured before restore, and then the effects show the headstone breaking
     * apart.
     */
    private void crumble(Grave grave) {
        Location at = grave.head.getLocation().add(0.5, 0.5, 0.5);
        restore(grave);
        at.getWorld().spawnParticle(Particle.BLOCK, at, 40, 0.6, 0.4, 0.6,
                0, Material.MOSSY_STONE_BRICKS.createBlockData());
        at.getWorld().playSound(Sound.sound(Key.key("minecraft", "block.gravel.break"),
                Sound.Source.BLOCK, 1f, 0.6f), at.getX(), at.getY(), at.getZ());
    }

    /**
     * Restores the site, plays effects and drops loot: 2 to 5 bones and 3 to 8 gold nuggets
     * always, plus separate chances for 1 to 3 emeralds (35%), a name tag (15%), a diamond (10%)
     * and a totem (5%). It also spawns a 25-point experience orb.
     */
    private void cleanse(Grave grave, Player player) {
        World world = grave.head.getWorld();
        Location at = grave.head.getLocation().add(0.5, 0.5, 0.5);
        restore(grave);
        world.spawnParticle(Particle.SOUL, at, 40, 0.3, 1.2, 0.3, 0.05);
        world.playSound(Sound.sound(Key.key("minecraft", "block.beacon.deactivate"),
                Sound.Source.BLOCK, 1.5f, 0.7f), at.getX(), at.getY(), at.getZ());
        world.playSound(Sound.sound(Key.key("minecraft", "entity.vex.death"),
                Sound.Source.HOSTILE, 1.5f, 0.6f), at.getX(), at.getY(), at.getZ());
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        List<ItemStack> loot = new ArrayList<>();
        loot.add(new ItemStack(Material.BONE, 2 + rng.nextInt(4)));
        loot.add(new ItemStack(Material.GOLD_NUGGET, 3 + rng.nextInt(6)));
        if (rng.nextDouble() < 0.35) loot.add(new ItemStack(Material.EMERALD, 1 + rng.nextInt(3)));
        if (rng.nextDouble() < 0.15) loot.add(new ItemStack(Material.NAME_TAG));
        if (rng.nextDouble() < 0.10) loot.add(new ItemStack(Material.DIAMOND));
        if (rng.nextDouble() < 0.05) loot.add(new ItemStack(Material.TOTEM_OF_UNDYING));
        for (ItemStack stack : loot) {
            world.dropItemNaturally(at, stack);
        }
        world.spawn(at, ExperienceOrb.class, orb -> orb.setExperience(25));
        player.sendActionBar(Component.text("You laid the spirit to rest.", NamedTextColor.AQUA));
    }

    /**
     * Restores every grave, iterating a copy because restore removes from the list.
     */
    void shutdown() {
        for (Grave grave : new ArrayList<>(graves)) {
            restore(grave);
        }
    }

    /**
     * Cancels every break of a grave block. Only the headstone or slab of a risen grave cleanses
     * it; any other grave block just shows a message.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Grave grave = graveAt(event.getBlock());
        if (grave == null) return;
        event.setCancelled(true);
        if (grave.risen && (event.getBlock().equals(grave.head)
                || event.getBlock().equals(grave.head.getRelative(BlockFace.UP)))) {
            cleanse(grave, event.getPlayer());
        } else {
            event.getPlayer().sendActionBar(Component.text(
                    "The cursed earth won't budge. Break the headstone.", NamedTextColor.DARK_PURPLE));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Grave blocks are taken out of the explosion's block list, so an entity explosion leaves
        // them intact.
        event.blockList().removeIf(block -> graveAt(block) != null);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block-caused explosions get the same protection.
        event.blockList().removeIf(block -> graveAt(block) != null);
    }
}
