/*
 * Wraps the shared TaskScheduler: start schedules a timed task named by the key that runs the
 * listener, and cancel passes the same key to the scheduler's cancel.
 */
package cn.norrovia.base.adv;

import cn.norrovia.utils.timer.core.TaskCallback;
import cn.norrovia.utils.timer.core.TaskScheduler;
import cn.norrovia.utils.timer.task.BaseTask;
import cn.norrovia.utils.timer.task.TimedTask;

import java.util.Date;

/**
 * Calls the listener when a started key is not cancelled within the timeout (milliseconds); a
 * timeout of 0 or less never fires.
 */
public class AdvTimeoutTimer {
    private final int timeoutMillis;
    private final AdvTimeoutListener listener;

    public AdvTimeoutTimer(int timeoutMillis, AdvTimeoutListener listener) {
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    public void start(String key) {
        if (timeoutMillis <= 0) {
            return;
        }
        // The due time is now plus the timeout: started at 1000 with a 5000 ms timeout, the task
        // is due at 6000.
        TaskScheduler.getInstance().schedule(new TimedTask(key, new Date(System.currentTimeMillis() + timeoutMillis), new TaskCallback() {
            @Override
            public void onRun(BaseTask task) {
                listener.onTimeout();
            }
        }));
    }

    public void cancel(String key) {
        TaskScheduler.getInstance().cancel(key);
    }
}
