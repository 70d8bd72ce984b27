/*
 * A lazily created singleton: buildMessage joins its parts with " | ", so ("load", "video") gives
 * "load | video", and write logs the text at info level under the tag AdvLogger.
 */
package cn.norrovia.base.adv;

import cn.norrovia.base.ULLog;

/**
 * The ad log: one line per ad step, its parts joined by " | ".
 */
public class AdvLogger {
    private static AdvLogger instance;

    public static synchronized AdvLogger getInstance() {
        if (instance == null) {
            instance = new AdvLogger();
        }
        return instance;
    }

    public String buildMessage(String... parts) {
        return String.join(" | ", parts);
    }

    public void write(String message) {
        ULLog.info("AdvLogger", message);
    }
}
