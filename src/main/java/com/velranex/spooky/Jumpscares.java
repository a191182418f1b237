/*
 * Occasionally scares survival players standing in darkness with a full-screen title and sounds.
 * Every ten seconds, check rolls a configured chance for each player who has not opted out and is
 * past a per-player cooldown, and whose eye block gets no sky light and a light level of 4 or
 * less. The chance is multiplied while bloodMoon reports active. scare uses a custom-font face and
 * sound when plugin.hasPack is true, and built-in text and sounds otherwise. It then adds darkness
 * and four heartbeats.
 */
package com.velranex.spooky;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.ShadowColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class Jumpscares {

    /**
     * A glyph drawn from the spooky:scare font with no shadow; what appears depends on that font.
     */
    private static final Component FACE = Component
            .text("\uE000", NamedTextColor.WHITE)
            .font(Key.key("spooky", "scare"))
            .shadowColor(ShadowColor.none());

    private final SpookyPlugin plugin;
    private final NamespacedKey optOutKey;
    /**
     * Epoch milliseconds of each player's last scare, checked against the cooldown.
     */
    private final Map<UUID, Long> lastScare = new HashMap<>();

    Jumpscares(SpookyPlugin plugin) {
        this.plugin = plugin;
        this.optOutKey = plugin.key("no_jumpscares");
    }

    void start() {
        // The first check runs after 200 ticks and then every 200 ticks, about every ten seconds.
        Bukkit.getScheduler().runTaskTimer(plugin, this::check, 200L, 200L);
    }

    /**
     * The flag is kept in the player's persistent data, so it lasts across sessions; check tests
     * only whether the key is present.
     */
    void setOptOut(Player player, boolean optOut) {
        if (optOut) {
            player.getPersistentDataContainer().set(optOutKey, PersistentDataType.BYTE, (byte) 1);
        } else {
            player.getPersistentDataContainer().remove(optOutKey);
        }
    }

    private void check() {
        if (!plugin.getConfig().getBoolean("jumpscares.enabled", true)) return;
        // The default of 15 minutes gives 900000 ms.
        long cooldownMs = plugin.getConfig().getLong("jumpscares.cooldown-minutes", 15) * 60_000L;
        double chance = plugin.getConfig().getDouble("jumpscares.chance", 0.015);
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!SpookyPlugin.isSurvival(player)) continue;
            if (player.getPersistentDataContainer().has(optOutKey, PersistentDataType.BYTE)) continue;
            if (System.currentTimeMillis() - lastScare.getOrDefault(player.getUniqueId(), 0L) < cooldownMs) continue;
            Block head = player.getEyeLocation().getBlock();
            // A torch-lit cave at light 5 is skipped; only near-dark spots with no sky light pass.
            if (head.getLightFromSky() > 0 || head.getLightLevel() > 4) continue;
            double rate = chance;
            if (plugin.bloodMoon.isActive(player.getWorld())) {
                rate *= plugin.getConfig().getDouble("jumpscares.blood-moon-multiplier", 3.0);
            }
            // With defaults the odds are 1.5% per check, or 4.5% with the 3.0 blood-moon
            // multiplier.
            if (rng.nextDouble() < rate) {
                scare(player);
            }
        }
    }

    void scare(Player player) {
        // The cooldown is stamped first, so direct calls also reset it.
        lastScare.put(player.getUniqueId(), System.currentTimeMillis());
        if (plugin.hasPack(player)) {
            // The title appears instantly, holds for 0.9 s and fades over 0.25 s.
            player.showTitle(Title.title(FACE, Component.empty(),
                    Title.Times.times(Duration.ZERO, Duration.ofMillis(900), Duration.ofMillis(250))));
            player.playSound(Sound.sound(Key.key("spooky", "scream"),
                    Sound.Source.MASTER, 1f, 1f), Sound.Emitter.self());
        } else {
            player.showTitle(Title.title(
                    Component.text("\u2620", NamedTextColor.DARK_RED, TextDecoration.BOLD),
                    Component.text("BEHIND YOU", NamedTextColor.RED),
                    Title.Times.times(Duration.ZERO, Duration.ofMillis(900), Duration.ofMillis(250))));
            player.playSound(Sound.sound(Key.key("minecraft", "entity.ghast.scream"),
                    Sound.Source.MASTER, 1f, 0.6f), Sound.Emitter.self());
            player.playSound(Sound.sound(Key.key("minecraft", "entity.enderman.scream"),
                    Sound.Source.MASTER, 1f, 0.5f), Sound.Emitter.self());
        }
        // 22 ticks later the player gets 100 ticks of darkness, and heartbeats play 0, 14, 28 and
        // 42 ticks after that. Each step rechecks that the player is still online.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 100, 0, false, false));
            for (int i = 0; i < 4; i++) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) {
                        player.playSound(Sound.sound(Key.key("minecraft", "entity.warden.heartbeat"),
                                Sound.Source.MASTER, 1f, 1.1f), Sound.Emitter.self());
                    }
                }, i * 14L);
            }
        }, 22L);
    }
}
