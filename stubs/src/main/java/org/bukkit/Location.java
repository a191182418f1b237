// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit;

import org.bukkit.block.Block;

/**
 * Unlike Bukkit's Location, this one keeps no yaw or pitch, and toString prints just the world
 * name and the coordinates to one decimal.
 */
public class Location {
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    public double distanceSquared(Location other) {
        if (other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between worlds");
        }
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    public Block getBlock() {
        return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static String format(double x, double y, double z) {
        return String.format("%.1f %.1f %.1f", x, y, z);
    }

    @Override
    public String toString() {
        return world.getName() + " " + format(x, y, z);
    }
}
