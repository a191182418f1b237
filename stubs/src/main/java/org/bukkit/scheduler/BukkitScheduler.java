// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks as ticks pass. */
public class BukkitScheduler {
    public final List<Task> tasks = new ArrayList<>();
    private long now;

    public static final class Task {
        final Runnable runnable;
        final long period;
        long due;
        boolean cancelled;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    Task add(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, now + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        add(runnable, delay, period);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) {
        add(runnable, delay, 0);
    }

    public void tick() {
        now++;
        for (Task task : List.copyOf(tasks)) {
            if (!task.cancelled && task.due <= now) {
                task.runnable.run();
                // A period of zero or less gives a one-shot task here, whereas Bukkit repeats a
                // zero-period timer every tick.
                task.cancelled |= task.period <= 0;
                task.due = now + task.period;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
