// Stand-in server: the scheduler (tasks on server ticks, async tasks on an executor).
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    private final StandinServer server;
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in async task");
        t.setDaemon(true);
        return t;
    });

    Scheduler(StandinServer server) { this.server = server; }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final boolean sync;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long due, long period, boolean sync) {
            this.plugin = plugin; this.runnable = runnable; this.due = due; this.period = period; this.sync = sync;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                server.error("Task #" + id + " of " + plugin.getName() + " generated an exception", t);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return plugin; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private Task schedule(Plugin plugin, Runnable r, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, r, server.currentTick() + Math.max(1, delay), period, true);
        incoming.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less becomes one tick here, so a negative period still repeats every
        // tick, while Bukkit treats a negative period as a task that runs only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, task, 0, -1, false);
        async.execute(() -> { if (!t.cancelled) t.run(); });
        return t;
    }

    /** Runs the main-thread tasks due at this tick. */
    void runDue(long now) {
        for (Task t; (t = incoming.poll()) != null; ) tasks.add(t);
        for (Task t : List.copyOf(tasks)) {
            if (t.cancelled || t.due > now) continue;
            t.run();
            if (t.period > 0) t.due = now + t.period;
            else t.cancelled = true;
        }
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) if (it.next().cancelled) it.remove();
    }

    void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
        for (Task t : incoming) if (t.plugin == plugin) t.cancel();
    }

    /** Waits for async tasks to finish. */
    void shutdown() {
        async.shutdown();
        try {
            if (!async.awaitTermination(60, TimeUnit.SECONDS)) server.print("[Server] WARNING: async tasks still running");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
