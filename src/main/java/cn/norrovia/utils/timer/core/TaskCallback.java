/*
 * The work a BaseTask does when it runs; it receives the task itself, so one callback can tell
 * tasks apart by name.
 */
package cn.norrovia.utils.timer.core;

import cn.norrovia.utils.timer.task.BaseTask;

public interface TaskCallback {
    void onRun(BaseTask task);
}
