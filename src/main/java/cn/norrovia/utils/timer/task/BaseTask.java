/*
 * A named task that, when run, forwards itself to its callback. The name is TaskScheduler's key,
 * so two tasks with the same name replace each other, and subclasses decide the delay.
 */
package cn.norrovia.utils.timer.task;

import cn.norrovia.utils.timer.core.TaskCallback;

/**
 * A named piece of work that TaskScheduler runs on the main thread.
 */
public abstract class BaseTask implements Runnable {
    private final String name;
    private final TaskCallback callback;

    protected BaseTask(String name, TaskCallback callback) {
        this.name = name;
        this.callback = callback;
    }

    public String getName() {
        return name;
    }

    /** Milliseconds from now until the task is due. */
    public abstract long getDelayMillis();

    @Override
    public void run() {
        callback.onRun(this);
    }
}
