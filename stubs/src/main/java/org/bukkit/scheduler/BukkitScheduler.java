// Stand-in for Bukkit's BukkitScheduler: tasks on the main thread (20 ticks a second) or on other threads.
package org.bukkit.scheduler;

import java.util.concurrent.Executor;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

    Executor getMainThreadExecutor(Plugin plugin);
}
