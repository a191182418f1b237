// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitScheduler.Task task;

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().add(this, delay, period);
    }

    public void cancel() {
        task.cancelled = true;
    }
}
