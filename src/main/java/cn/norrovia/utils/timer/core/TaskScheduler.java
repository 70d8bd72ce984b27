package cn.norrovia.utils.timer.core;

import android.os.Handler;
import android.os.Looper;

import cn.norrovia.utils.timer.task.BaseTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs tasks on the main thread when they are due; a task can be cancelled by its name until then.
 * Scheduling a name again replaces the earlier task.
 */
public class TaskScheduler {
    private static TaskScheduler instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BaseTask> pending = new HashMap<>();

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public synchronized void schedule(final BaseTask task) {
        cancel(task.getName());
        pending.put(task.getName(), task);
        handler.postDelayed(task, task.getDelayMillis());
    }

    public synchronized void cancel(String name) {
        BaseTask task = pending.remove(name);
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }
}
