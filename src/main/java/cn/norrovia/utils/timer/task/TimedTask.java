/*
 * Gives a BaseTask a fixed due time. The delay is recomputed from the clock on every call, so a
 * time 1500 ms ahead gives 1500 and a time 200 ms past gives 0.
 */
package cn.norrovia.utils.timer.task;

import cn.norrovia.utils.timer.core.TaskCallback;

import java.util.Date;

/**
 * A task due at a given time; a time already past makes it due at once.
 */
public class TimedTask extends BaseTask {
    private final Date runAt;

    public TimedTask(String name, Date runAt, TaskCallback callback) {
        super(name, callback);
        this.runAt = runAt;
    }

    @Override
    public long getDelayMillis() {
        return Math.max(0, runAt.getTime() - System.currentTimeMillis());
    }
}
