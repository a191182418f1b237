/*
 * Runs the Blood Moon night event: a once-a-second timer walks every allowed world, notices the
 * moment it turns from day to night, and rolls whether a moon begins there. Each running moon is
 * an Active entry keyed by world UID, and that entry's presence is what every other method treats
 * as "moon is up". While it lasts, update keeps the boss bar and fake red border in step with the
 * world's players, plays ambient sounds and spawns tagged monsters, and daybreak calls stop to
 * hide everything and remove tagged mobs. The two event handlers read the same map and mob tag to
 * block beds and double loot; nothing ticks until start is called.
 */
package com.velranex.spooky;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Witch;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The Blood Moon event.
 *
 * Each time night begins in an allowed world there is a roll (default 25%)
 * for a Blood Moon. While it is up:
 *
 *  - Extra buffed monsters (zombies, skeletons, spiders, creepers, witches)
 *    spawn around survival players.
 *  - A red screen (world-border warning), a boss bar and ambient sounds
 *    sell the dread.
 *  - Beds cannot be entered.
 *  - Drops and XP double for player kills of monsters.
 *
 * At sunrise the spawned mobs are removed.
 */
final class BloodMoon implements Listener {

    /**
     * Ambient sound keys; ambient picks one uniformly at random each time it fires.
     */
    private static final List<Key> AMBIENT = List.of(
            Key.key("minecraft", "ambient.cave"),
            Key.key("minecraft", "entity.warden.heartbeat"),
            Key.key("minecraft", "entity.phantom.ambient"),
            Key.key("minecraft", "entity.vex.ambient"),
            Key.key("minecraft", "ambient.soul_sand_valley.mood"),
            Key.key("minecraft", "entity.ghast.ambient"));

    private final SpookyPlugin plugin;
    private final NamespacedKey mobKey;
    /**
     * Night flag last seen per world UID, used to detect the day-to-night edge.
     */
    private final Map<UUID, Boolean> wasNight = new HashMap<>();
    /**
     * At most one entry per world; isActive, update, stop and the event handlers all depend on
     * whether a world has an entry here.
     */
    private final Map<UUID, Active> active = new HashMap<>();
    /**
     * Timer ticks since start, shared by all worlds, so spawn waves in different worlds land on
     * the same seconds.
     */
    private int seconds;

    /** State of the Blood Moon currently running in one world. */
    private static final class Active {
        final BossBar bar = BossBar.bossBar(
                Component.text("🩸 Blood Moon 🩸", NamedTextColor.DARK_RED, TextDecoration.BOLD),
                1f, BossBar.Color.RED, BossBar.Overlay.NOTCHED_10,
                Set.of(BossBar.Flag.DARKEN_SCREEN, BossBar.Flag.CREATE_WORLD_FOG));
        /**
         * Players currently shown this bar and the fake border, kept so they can be hidden when
         * they leave the world or the moon ends.
         */
        final Set<UUID> viewers = new HashSet<>();
    }

    BloodMoon(SpookyPlugin plugin) {
        this.plugin = plugin;
        // Spawned mobs carry a byte under this key; stop, spawnNear and onDeath only test whether
        // it is present.
        this.mobKey = plugin.key("blood_mob");
    }

    void start() {
        // A 20-tick delay and period make tick run on the main thread about once per second at the
        // normal tick rate.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    boolean isActive(World world) {
        return active.containsKey(world.getUID());
    }

    private void tick() {
        seconds++;
        for (World world : Bukkit.getWorlds()) {
            if (!plugin.worldAllowed(world)) continue;
            boolean night = SpookyPlugin.isNight(world);
            // put returns the previous flag, which is null the first time a world is seen, so a
            // world first observed at night does not roll until its next nightfall.
            Boolean prev = wasNight.put(world.getUID(), night);
            // A fresh nightfall: roll for this night's moon.
            if (night && Boolean.FALSE.equals(prev)
                    && plugin.getConfig().getBoolean("blood-moon.enabled", true)
                    && ThreadLocalRandom.current().nextDouble()
                            < plugin.getConfig().getDouble("blood-moon.chance", 0.25)) {
                begin(world);
            }
            // Checked before update because update reads the Active entry without a null check and
            // must not run after stop has removed it.
            if (!night && isActive(world)) stop(world);
            if (isActive(world)) update(world);
        }
    }

    void begin(World world) {
        // A second call while a moon is running does nothing, keeping the existing bar and
        // viewers.
        if (isActive(world)) return;
        active.put(world.getUID(), new Active());
        Bukkit.broadcast(Component.text(
                "🩸 The Blood Moon rises... sleep is impossible tonight.",
                NamedTextColor.DARK_RED, TextDecoration.BOLD));
        Title title = Title.title(
                Component.text("The Blood Moon Rises", NamedTextColor.DARK_RED, TextDecoration.BOLD),
                Component.text("Monsters grow stronger. Nobody sleeps.", NamedTextColor.GRAY),
                Title.Times.times(Duration.ofMillis(1500), Duration.ofSeconds(4), Duration.ofMillis(1500)));
        for (Player p : world.getPlayers()) {
            p.showTitle(title);
            p.playSound(Sound.sound(Key.key("minecraft", "entity.wither.spawn"),
                    Sound.Source.HOSTILE, 0.8f, 0.5f), Sound.Emitter.self());
        }
        update(world); // show the boss bar right away
    }

    void stop(World world) {
        // Removing first also makes stop a no-op for worlds without a moon, which shutdown relies
        // on.
        Active a = active.remove(world.getUID());
        if (a == null) return;
        for (UUID id : a.viewers) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) hide(p, a);
        }
        // The sun rises: the Blood Moon's own mobs burn away.
        for (LivingEntity e : world.getLivingEntities()) {
            // Only mobs carrying the tag are removed; ordinary monsters spawned during the night
            // stay.
            if (e.getPersistentDataContainer().has(mobKey, PersistentDataType.BYTE)) {
                world.spawnParticle(Particle.LARGE_SMOKE, e.getLocation().add(0, 1, 0),
                        20, 0.3, 0.6, 0.3, 0.02);
                e.remove();
            }
        }
        // Unlike the server-wide broadcast in begin, the farewell goes only to players in this
        // world.
        for (Player p : world.getPlayers()) {
            p.sendMessage(Component.text("The Blood Moon sets. You survived... this time.",
                    NamedTextColor.GRAY, TextDecoration.ITALIC));
        }
    }

    void shutdown() {
        for (World world : Bukkit.getWorlds()) stop(world);
    }

    // ---- ticking --------------------------------------------------------

    private void update(World world) {
        Active a = active.get(world.getUID());

        // Progress empties toward dawn.
        long t = world.getTime();
        // Maps time to a 0–1 fraction: t=13000 gives 1.0, t=18000 gives 0.5, t=23000 gives 0, and
        // values outside that window are clamped.
        a.bar.progress(Math.max(0f, Math.min(1f, (23000 - t) / 10000f)));

        // Viewer reconciliation: red screen + bar follow their players.
        Set<UUID> now = new HashSet<>();
        for (Player p : world.getPlayers()) {
            now.add(p.getUniqueId());
            // Set.add is true only for a newly seen player, so show runs once per arrival rather
            // than every second.
            if (a.viewers.add(p.getUniqueId())) show(p, a);
        }
        // Players no longer in this world are dropped; those still online get the bar and border
        // removed, offline ones are just forgotten.
        a.viewers.removeIf(id -> {
            if (now.contains(id)) return false;
            Player gone = Bukkit.getPlayer(id);
            if (gone != null) hide(gone, a);
            return true;
        });

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Floored at 2 so a config of 0 or 1 cannot spawn every second or divide by zero; with the
        // default 8, waves come when seconds is 8, 16, 24 and so on.
        int every = Math.max(2, plugin.getConfig().getInt("blood-moon.spawn-interval-seconds", 8));
        for (Player p : world.getPlayers()) {
            // A 1-in-15 roll per player per second gives roughly one ambient sound every 15
            // seconds each.
            if (rng.nextInt(15) == 0) ambient(p, rng);
            if (seconds % every == 0 && SpookyPlugin.isSurvival(p)
                    && plugin.getConfig().getBoolean("blood-moon.extra-mobs", true)) {
                spawnNear(p, rng);
            }
        }
    }

    private void show(Player p, Active a) {
        p.showBossBar(a.bar);
        if (plugin.getConfig().getBoolean("blood-moon.red-screen", true)) {
            // The red screen is faked client-side: a copy of the real border
            // whose warning distance covers the whole world, so the border
            // warning vignette is always shown.
            WorldBorder wb = p.getWorld().getWorldBorder();
            WorldBorder fake = Bukkit.createWorldBorder();
            fake.setCenter(wb.getCenter());
            fake.setSize(wb.getSize());
            // The size is a double that can exceed the int range, so it is capped before the cast;
            // with size 1000 the warning distance is 1000, covering every point inside.
            fake.setWarningDistance((int) Math.min(Integer.MAX_VALUE, wb.getSize()));
            p.setWorldBorder(fake);
        }
    }

    private void hide(Player p, Active a) {
        p.hideBossBar(a.bar);
        p.setWorldBorder(null); // back to the real border
    }

    private void ambient(Player p, ThreadLocalRandom rng) {
        Key sound = AMBIENT.get(rng.nextInt(AMBIENT.size()));
        double angle = rng.nextDouble() * Math.PI * 2;
        // The sound comes from a random direction 6 to 16 blocks away at the player's height, with
        // pitch 0.5 to 0.9.
        double dist = 6 + rng.nextDouble() * 10;
        Location l = p.getLocation();
        p.playSound(Sound.sound(sound, Sound.Source.AMBIENT, 1.5f,
                0.5f + rng.nextFloat() * 0.4f),
                l.getX() + Math.cos(angle) * dist, l.getY(), l.getZ() + Math.sin(angle) * dist);
    }

    private void spawnNear(Player p, ThreadLocalRandom rng) {
        World world = p.getWorld();
        int cap = plugin.getConfig().getInt("blood-moon.mobs-per-player", 6);
        // Counts tagged mobs within 48 blocks of this player, so mobs near two players count
        // against both; with the default cap of 6, a seventh is never added nearby.
        long tagged = world.getNearbyEntitiesByType(LivingEntity.class, p.getLocation(), 48).stream()
                .filter(e -> e.getPersistentDataContainer().has(mobKey, PersistentDataType.BYTE))
                .count();
        if (tagged >= cap) return;

        // Up to six random columns are tried; if all fail nothing spawns this wave, and the return
        // after a success limits each call to one mob.
        for (int tries = 0; tries < 6; tries++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            // Candidates lie in a ring 16 to 32 blocks from the player.
            double dist = 16 + rng.nextDouble() * 16;
            int x = (int) Math.floor(p.getX() + Math.cos(angle) * dist);
            int z = (int) Math.floor(p.getZ() + Math.sin(angle) * dist);
            // Flooring before the shift keeps negative coordinates right (x=-1 is chunk -1), and
            // skipping unloaded chunks means spawning never loads terrain.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            Block top = world.getHighestBlockAt(x, z);
            if (!top.getType().isSolid() || top.isLiquid()) continue;
            if (top.getType().name().contains("LEAVES")) continue;
            // Rejects surfaces far above or below the player, such as a mountain top over a player
            // in a cave.
            if (Math.abs(top.getY() - p.getY()) > 20) continue;

            // Centre of the block above the surface, so the mob stands on it.
            Location at = top.getLocation().add(0.5, 1, 0.5);
            int pick = rng.nextInt(100);
            // Weights from the 0–99 roll: zombie 40%, skeleton 25%, spider 20%, creeper 10%, witch
            // 5%.
            Class<? extends Monster> type =
                    pick < 40 ? Zombie.class :
                    pick < 65 ? Skeleton.class :
                    pick < 85 ? Spider.class :
                    pick < 95 ? Creeper.class :
                                Witch.class;
            String name = "Blood " + type.getSimpleName();
            // The consumer runs before the entity enters the world, so name, buffs and tag are set
            // before it first appears.
            world.spawn(at, type, m -> {
                m.customName(Component.text(name, NamedTextColor.DARK_RED));
                // Duration -1 means infinite, amplifier 0 is level I, and the two false flags hide
                // ambient and particle display.
                m.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, -1, 0, false, false));
                m.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, -1, 0, false, false));
                m.getPersistentDataContainer().set(mobKey, PersistentDataType.BYTE, (byte) 1);
            });
            world.spawnParticle(Particle.DUST, at.clone().add(0, 1, 0),
                    30, 0.4, 0.8, 0.4, 0, new Particle.DustOptions(Color.fromRGB(140, 0, 0), 1.6f));
            return;
        }
    }

    // ---- rules while the moon is up --------------------------------------

    /** Blocks sleeping while a Blood Moon is up. */
    @EventHandler(ignoreCancelled = true)
    public void onSleep(PlayerBedEnterEvent event) {
        // ignoreCancelled skips bed entries another listener already cancelled.
        if (!isActive(event.getPlayer().getWorld())) return;
        if (!plugin.getConfig().getBoolean("blood-moon.block-sleep", true)) return;
        event.setCancelled(true);
        event.getPlayer().sendActionBar(Component.text(
                "You can't sleep during a Blood Moon.", NamedTextColor.DARK_RED));
    }

    /** Doubled drops and XP for player kills of Blood Moon monsters. */
    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.getKiller() == null) return;
        if (!plugin.getConfig().getBoolean("blood-moon.double-drops", true)) return;
        // Tagged mobs always qualify, and any Monster qualifies if it dies in a world whose moon
        // is up.
        boolean blooded = dead.getPersistentDataContainer().has(mobKey, PersistentDataType.BYTE)
                || (isActive(dead.getWorld()) && dead instanceof Monster);
        if (!blooded) return;
        List<ItemStack> copies = new ArrayList<>();
        // Copies are gathered in a separate list so the drop list is not changed while being
        // iterated; two bones and an arrow become four bones and two arrows, and 5 XP becomes 10.
        for (ItemStack item : event.getDrops()) copies.add(item.clone());
        event.getDrops().addAll(copies);
        event.setDroppedExp(event.getDroppedExp() * 2);
    }
}
