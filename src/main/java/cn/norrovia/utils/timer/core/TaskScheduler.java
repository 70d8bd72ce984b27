/*
 * Keeps each pending task's wrapper Runnable in a map keyed by task name and posts it to a
 * main-looper Handler after the task's delay. cancel removes the wrapper from both the map and the
 * Handler, and the wrapper removes its own entry just before running the task. All map access
 * happens under the instance lock.
 */
package cn.norrovia.utils.timer.core;

import android.os.Handler;
import android.os.Looper;

import cn.norrovia.utils.timer.task.BaseTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs tasks on the main thread when they are due; a task can be cancelled by its name until then.
 * Scheduling a name again replaces the earlier task; a task that has run is forgotten.
 */
public class TaskScheduler {
    private static TaskScheduler instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public synchronized void schedule(final BaseTask task) {
        // Cancelling first keeps at most one pending entry per name: scheduling "x" twice leaves
        // only the second.
        cancel(task.getName());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (TaskScheduler.this) {
                    // Removed before the task runs, so a task that schedules its own name again
                    // does not have its new entry deleted by this removal.
                    pending.remove(task.getName());
                }
                // Called outside the lock, so a long task does not block schedule or cancel on
                // other threads.
                task.run();
            }
        };
        pending.put(task.getName(), run);
        // getDelayMillis is read once, here; a later change in its value does not move this run.
        handler.postDelayed(run, task.getDelayMillis());
    }

    public synchronized void cancel(String name) {
        Runnable run = pending.remove(name);
        if (run != null) {
            handler.removeCallbacks(run);
        }
    }
}
