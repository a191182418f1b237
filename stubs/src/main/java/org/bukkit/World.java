// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.sound.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Flat terrain (grass at y 64, dirt, then stone; air above) under the blocks that were changed. */
public class World implements Audience {
    public final List<Entity> entities = new ArrayList<>();
    private final Map<Block, BlockState> changed = new HashMap<>();
    private final UUID uid = UUID.randomUUID();
    private final String name;
    private final Environment environment;
    private final WorldBorder border = new WorldBorder();
    private long time;
    private int top = 64;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        border.setCenter(new Location(this, 0, 0, 0));
    }

    public enum Environment { NORMAL, NETHER }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.floorMod(time, 24000);
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }

    private Stream<Entity> all() {
        return Stream.concat(entities.stream(), getPlayers().stream());
    }

    public List<LivingEntity> getLivingEntities() {
        return all().filter(e -> e instanceof LivingEntity).map(e -> (LivingEntity) e).toList();
    }

    /**
     * Keeps entities within a sphere of the radius around the point, where Paper gathers them from
     * a box of that radius on each axis.
     */
    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<T> type, Location at, double radius) {
        return all().filter(type::isInstance).map(type::cast)
                .filter(e -> e.getLocation().distanceSquared(at) <= radius * radius).toList();
    }

    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        try {
            T entity = type.getDeclaredConstructor().newInstance();
            entity.teleport(at);
            setup.accept(entity);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The item lands exactly at the given location, while Bukkit adds a small random offset.
     */
    public Item dropItemNaturally(Location at, ItemStack stack) {
        return spawn(at, Item.class, item -> item.setItemStack(stack));
    }

    /** A chunk stays loaded while a player of this world is within 8 chunks of it. */
    public boolean isChunkLoaded(int x, int z) {
        return getPlayers().stream().anyMatch(p -> Math.abs(((int) Math.floor(p.getX()) >> 4) - x) <= 8
                && Math.abs(((int) Math.floor(p.getZ()) >> 4) - z) <= 8);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /**
     * The nether gets the same flat grass, dirt and stone ground as the overworld.
     */
    public BlockState stateAt(Block block) {
        BlockState state = changed.get(block);
        int y = block.y();
        return state != null ? state : BlockState.of(block, (y > 64 ? Material.AIR : y == 64 ? Material.GRASS_BLOCK
                : y > 60 ? Material.DIRT : Material.STONE).createBlockData());
    }

    public void put(Block block, BlockState state) {
        changed.put(block, state);
        top = Math.max(top, block.y());
    }

    /** The highest solid or liquid block, leaves skipped when asked. */
    public int highest(int x, int z, boolean noLeaves) {
        for (int y = top; ; y--) {
            Material type = getBlockAt(x, y, z).getType();
            if ((type.isSolid() || type == Material.WATER) && !(noLeaves && type.name().endsWith("_LEAVES"))) {
                return y;
            }
        }
    }

    public Block getHighestBlockAt(int x, int z) {
        return getBlockAt(x, highest(x, z, false), z);
    }

    public int getHighestBlockYAt(int x, int z, HeightMap map) {
        return highest(x, z, map == HeightMap.MOTION_BLOCKING_NO_LEAVES);
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        spawnParticle(particle, at, count, dx, dy, dz, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz,
                                  double extra, T data) {
        // Particles and sounds are only printed to the server log, never sent to players.
        Bukkit.getServer().print(name + " particles: " + count + " " + particle + (data == null ? "" : " " + data) + " at " + at);
    }

    @Override
    public void playSound(Sound sound, double x, double y, double z) {
        Bukkit.getServer().print(name + " sound: " + Server.sound(sound) + " at " + Location.format(x, y, z));
    }
}
