/*
 * Sets up a Halloween plugin. On enable it saves the default config, builds the blood moon, grave
 * and jumpscare features with a reference back to this plugin, registers listeners, starts the
 * features, and offers the configured resource pack to every online player. Pack tracking works in
 * a loop: sendPack offers the pack under packId, onPackStatus records which players report it
 * loaded, and hasPack answers from that set. The command handler routes subcommands to the
 * features, letting players with spooky.toggle use jumpscares and requiring spooky.admin for all
 * others.
 */
package com.velranex.spooky;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class SpookyPlugin extends JavaPlugin implements Listener {

    // Players that have successfully loaded the resource pack
    private final Set<UUID> packLoaded = new HashSet<>();
    /**
     * Derived from the configured hash, so the same hash gives the same id across restarts;
     * onPackStatus ignores status events that carry any other id.
     */
    private UUID packId;

    BloodMoon bloodMoon;
    Graves graves;
    Jumpscares jumpscares;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // nameUUIDFromBytes is deterministic, so changing resource-pack.sha1 changes the id. It is
        // computed only here, so reloadConfig leaves the old id in place.
        packId = UUID.nameUUIDFromBytes(
                ("spooky-pack:" + getConfig().getString("resource-pack.sha1", ""))
                        .getBytes(StandardCharsets.UTF_8));

        bloodMoon = new BloodMoon(this);
        graves = new Graves(this);
        jumpscares = new Jumpscares(this);

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(bloodMoon, this);
        getServer().getPluginManager().registerEvents(graves, this);

        bloodMoon.start();
        graves.start();
        jumpscares.start();

        // Players already online when the plugin is enabled
        Bukkit.getOnlinePlayers().forEach(this::sendPack);
    }

    @Override
    public void onDisable() {
        // The fields may still be null if onEnable stopped before assigning them.
        if (bloodMoon != null) {
            bloodMoon.shutdown();
        }
        if (graves != null) {
            graves.shutdown();
        }
    }

    NamespacedKey key(String name) {
        return new NamespacedKey(this, name);
    }

    boolean worldAllowed(World world) {
        // Only NORMAL-environment worlds qualify. A missing or empty worlds list allows all of
        // them; otherwise the world name must appear in the list exactly.
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return false;
        }
        List<String> worlds = getConfig().getStringList("worlds");
        return worlds.isEmpty() || worlds.contains(world.getName());
    }

    static boolean isNight(World world) {
        long time = world.getTime();
        // A day runs from tick 0 to 23999, and night here is 13000 through 22999, so ticks 12999
        // and 23000 both count as day.
        return time >= 13000 && time < 23000;
    }

    static boolean isSurvival(Player player) {
        // Adventure mode counts as survival, while creative and spectator do not.
        return player.getGameMode() == GameMode.SURVIVAL
                || player.getGameMode() == GameMode.ADVENTURE;
    }

    boolean hasPack(Player player) {
        return packLoaded.contains(player.getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        sendPack(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        packLoaded.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPackStatus(PlayerResourcePackStatusEvent event) {
        if (!packId.equals(event.getID())) {
            return;
        }
        switch (event.getStatus()) {
            case SUCCESSFULLY_LOADED -> packLoaded.add(event.getPlayer().getUniqueId());
            // These end states remove the player, so a later failure undoes an earlier success;
            // other statuses such as accepted or downloaded leave the set unchanged.
            case DECLINED, FAILED_DOWNLOAD, FAILED_RELOAD, INVALID_URL, DISCARDED ->
                    packLoaded.remove(event.getPlayer().getUniqueId());
            default -> {
            }
        }
    }

    private void sendPack(Player player) {
        if (!getConfig().getBoolean("resource-pack.enabled", true)) {
            return;
        }
        String url = getConfig().getString("resource-pack.url", "");
        String sha1 = getConfig().getString("resource-pack.sha1", "");
        // The hash must be exactly 40 lowercase hex characters. An uppercase hash fails the match
        // and no pack is sent.
        if (url.isEmpty() || !sha1.matches("[0-9a-f]{40}")) {
            return;
        }

        player.sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                .packs(ResourcePackInfo.resourcePackInfo(packId, URI.create(url), sha1))
                .prompt(Component.text("Halloween sounds and visuals. \uD83C\uDF83"))
                .required(getConfig().getBoolean("resource-pack.required", false))
                .replace(false));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            return false;
        }

        String subCommand = args[0].toLowerCase();

        if (subCommand.equals("jumpscares")) {
            if (!(sender instanceof Player player) || !sender.hasPermission("spooky.toggle")) {
                return deny(sender);
            }
            // Any second word other than "off", or no second word, turns jumpscares on;
            // "jumpscares maybe" turns them on.
            boolean on = args.length < 2 || !args[1].equalsIgnoreCase("off");
            jumpscares.setOptOut(player, !on);
            player.sendMessage(Component.text("Jumpscares " + (on ? "on. Good luck." : "off."),
                    NamedTextColor.GRAY));
            return true;
        }

        if (!sender.hasPermission("spooky.admin")) {
            return deny(sender);
        }

        switch (subCommand) {
            case "bloodmoon" -> {
                // A non-player sender, such as the console, acts on the first loaded world.
                World world = sender instanceof Player player
                        ? player.getWorld() : Bukkit.getWorlds().getFirst();
                if (args.length >= 2 && args[1].equalsIgnoreCase("stop")) {
                    bloodMoon.stop(world);
                } else {
                    // In daytime this jumps to tick 13000, the start of the range isNight accepts,
                    // before begin runs; the stop branch never changes the time.
                    if (!isNight(world)) {
                        world.setTime(13000);
                    }
                    bloodMoon.begin(world);
                }
                return true;
            }
            case "grave" -> {
                Player player = target(sender, args);
                if (player == null) {
                    return true;
                }
                // A false result means no grave was placed, and the sender is told so. The command
                // still returns true, so no usage text is shown.
                if (!graves.raiseNear(player, true)) {
                    sender.sendMessage(Component.text(
                            "No flat natural ground nearby for a grave, try somewhere else.",
                            NamedTextColor.RED));
                }
                return true;
            }
            case "scare" -> {
                Player player = target(sender, args);
                if (player != null) {
                    jumpscares.scare(player);
                }
                return true;
            }
            case "reload" -> {
                reloadConfig();
                sender.sendMessage(Component.text("Spooky config reloaded.", NamedTextColor.GREEN));
                return true;
            }
            default -> {
                // Returning false makes Bukkit show the command's usage text.
                return false;
            }
        }
    }

    private Player target(CommandSender sender, String[] args) {
        // With a name argument the player must be online and match exactly. Without one the sender
        // is the target, and a console sender with no name gets null and the error message.
        Player player = args.length >= 2
                ? Bukkit.getPlayerExact(args[1])
                : sender instanceof Player self ? self : null;
        if (player == null) {
            sender.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
        }
        return player;
    }

    private static boolean deny(CommandSender sender) {
        sender.sendMessage(Component.text("You can't do that.", NamedTextColor.RED));
        // Returns true so Bukkit does not also print usage after the denial.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label,
                                      String[] args) {
        if (args.length == 1) {
            // Players without spooky.admin are offered only jumpscares.
            return sender.hasPermission("spooky.admin")
                    ? List.of("bloodmoon", "grave", "scare", "jumpscares", "reload")
                    : List.of("jumpscares");
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase()) {
                // "start" is only a suggestion, since the command treats any word other than
                // "stop" as start.
                case "bloodmoon" -> List.of("start", "stop");
                case "jumpscares" -> List.of("on", "off");
                // Suggestions list every online player name without filtering by what has been
                // typed so far.
                case "grave", "scare" -> Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName).toList();
                default -> List.of();
            };
        }
        return List.of();
    }
}
