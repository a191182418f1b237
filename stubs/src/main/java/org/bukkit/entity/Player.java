// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.WorldBorder;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;

/** An online player; prints, naming the player, what they are shown. */
public class Player extends LivingEntity implements CommandSender {
    public final Set<BossBar> bossBars = new HashSet<>();
    public WorldBorder worldBorder;
    public UUID lastPackOffered;
    private final String name;
    private final boolean op;
    private boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(String name, boolean op, UUID uuid, PersistentDataContainer data) {
        this.name = name;
        this.op = op;
        this.uuid = uuid;
        this.data = data;
    }

    private void print(String line) {
        Bukkit.getServer().print(name + " " + line);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || Bukkit.getServer().isDefaultPermission(permission);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public Location getEyeLocation() {
        // The eye height is fixed at 1.62 here, whereas Paper's follows the player's pose and is
        // lower when sneaking or swimming.
        return getLocation().add(0, 1.62, 0);
    }

    public void setWorldBorder(WorldBorder border) {
        worldBorder = border;
        print(border == null ? "world border reset" : "world border: " + border);
    }

    @Override
    public void addPotionEffect(PotionEffect effect) {
        super.addPotionEffect(effect);
        print("effect: " + effect);
    }

    @Override
    public void sendMessage(Component message) {
        print("message: " + Server.text(message));
    }

    @Override
    public void sendActionBar(Component message) {
        print("action bar: " + Server.text(message));
    }

    @Override
    public void showTitle(Title title) {
        Title.Times t = title.times();
        print("title: " + Server.text(title.title()) + " / " + Server.text(title.subtitle()) + " ("
                + t.fadeIn().toMillis() + "/" + t.stay().toMillis() + "/" + t.fadeOut().toMillis() + " ms)");
    }

    @Override
    public void playSound(Sound sound, Sound.Emitter emitter) {
        // The emitter argument is ignored, so the sound always plays from self; Adventure plays it
        // from whichever emitter is passed.
        print("sound: " + Server.sound(sound) + " from self");
    }

    @Override
    public void playSound(Sound sound, double x, double y, double z) {
        print("sound: " + Server.sound(sound) + " at " + Location.format(x, y, z));
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        print("boss bar shown: " + Server.text(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
        print("boss bar hidden: " + Server.text(bar.name()));
    }

    @Override
    public void sendResourcePacks(ResourcePackRequest request) {
        for (ResourcePackInfo pack : request.packs()) {
            // Only the id is kept and no client answers, so unlike Paper no status event follows.
            lastPackOffered = pack.id();
            print("resource pack offered: id " + pack.id() + " url " + pack.uri() + " hash " + pack.hash()
                    + " required " + request.required() + " prompt " + Server.text(request.prompt()));
        }
    }
}
