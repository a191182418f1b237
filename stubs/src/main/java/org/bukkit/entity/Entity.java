// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private static int count;
    private final int id = ++count;
    UUID uuid = UUID.randomUUID();
    PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private Component customName;
    private boolean persistent = true;

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public double getZ() {
        return location.getZ();
    }

    /**
     * Always succeeds and returns nothing, where Bukkit's teleport returns whether it worked.
     */
    public void teleport(Location location) {
        this.location = location.clone();
    }

    public void customName(Component name) {
        this.customName = name;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void remove() {
        getWorld().entities.remove(this);
    }

    @Override
    public String toString() {
        return "#" + id + " " + getClass().getSimpleName() + (customName == null ? "" : " \"" + Server.text(customName) + "\"")
                + " at " + location + (persistent ? "" : " not persistent") + " tags " + data;
    }
}
