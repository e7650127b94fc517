// Stand-in for Bukkit's scheduler: a main thread at 20 ticks a second and a pool for asynchronous tasks.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Delayed and repeating tasks wait in a queue ordered by due tick, ties broken by creation order.
 * The main thread runs work from the immediate queue while it waits for the next tick, and then
 * runs the tasks that are due. Asynchronous tasks run on daemon worker threads.
 */
public final class StandInScheduler implements BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private final StandInServer server;
    private final PriorityQueue<Task> timed = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    /** Runs on the main thread as soon as it is free, between ticks. */
    private final LinkedBlockingQueue<Runnable> immediate = new LinkedBlockingQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger ids = new AtomicInteger();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private long tick;

    StandInScheduler(StandInServer server) {
        this.server = server;
        mainThread.setDaemon(true);
    }

    void start() {
        mainThread.start();
    }

    /** Ends the main thread after the work queued so far, and the asynchronous workers. */
    void stop() {
        immediate.add(() -> running = false);
        try {
            mainThread.join();
            async.shutdown();
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the work on the main thread and waits for the future it returns (null: none). */
    void callOnMainThread(Supplier<CompletableFuture<?>> work) {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Runnable runnable = () -> {
            try {
                CompletableFuture<?> result = work.get();
                if (result == null) {
                    done.complete(null);
                } else {
                    result.whenComplete((value, error) -> done.complete(null));
                }
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        };
        if (isMainThread()) {
            runnable.run();
        } else {
            immediate.add(runnable);
        }
        done.join();
    }

    /** Completes on the main thread after that many ticks. */
    CompletableFuture<Void> ticks(long delay) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        schedule(null, () -> future.complete(null), delay, 0, false);
        return future;
    }

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                Runnable next = immediate.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (next != null) {
                    runLogged(null, next);
                    continue;
                }
            } catch (InterruptedException e) {
                return;
            }
            nextTick += TICK_NANOS;
            tick++;
            List<Task> due = new ArrayList<>();
            synchronized (timed) {
                while (!timed.isEmpty() && timed.peek().due <= tick) {
                    due.add(timed.poll());
                }
            }
            for (Task task : due) {
                if (task.cancelled) {
                    continue;
                }
                if (task.async) {
                    async.execute(() -> runLogged(task.plugin, task.runnable));
                } else {
                    runLogged(task.plugin, task.runnable);
                }
                if (task.period > 0 && !task.cancelled) {
                    task.due = tick + task.period;
                    synchronized (timed) {
                        timed.add(task);
                    }
                }
            }
        }
    }

    private void runLogged(Plugin plugin, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            server.getLogger().log(Level.WARNING, "A task" + (plugin == null ? "" : " of " + plugin.getName()) + " generated an exception", t);
        }
        if (isMainThread()) {
            server.announceSpawns();
        }
    }

    /**
     * The plugin's enabled state is not checked, where Bukkit's scheduler throws
     * IllegalPluginAccessException for a task of a disabled plugin.
     */
    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        Task task = new Task(plugin, runnable, period, async);
        synchronized (timed) {
            task.due = tick + Math.max(1, delay);
            timed.add(task);
        }
        return task;
    }

    /** Cancels the plugin's tasks that have not run yet, and its repeating ones. */
    void cancelTasks(Plugin plugin) {
        synchronized (timed) {
            // Tasks from runTaskAsynchronously never enter timed, so they are not cancelled here,
            // unlike Bukkit's cancelTasks, which also cancels a plugin's pending asynchronous
            // tasks.
            timed.removeIf(task -> task.plugin == plugin);
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task handle = new Task(plugin, task, 0, true);
        async.execute(() -> {
            if (!handle.cancelled) {
                runLogged(plugin, task);
            }
        });
        return handle;
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, true);
    }

    @Override
    public Executor getMainThreadExecutor(Plugin plugin) {
        // The plugin is ignored: the work goes to the immediate queue, so cancelTasks does not
        // reach it, while Paper runs it through runTask as a task of that plugin.
        return immediate::add;
    }

    /** Runs the work on a worker thread. */
    CompletableFuture<Void> runAsync(Runnable work) {
        return CompletableFuture.runAsync(() -> runLogged(null, work), async);
    }

    private final class Task implements BukkitTask {

        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean async;
        private volatile boolean cancelled;
        private long due;

        private Task(Plugin plugin, Runnable runnable, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.async = async;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (timed) {
                timed.remove(this);
            }
        }
    }
}
