/*
 * Checks three shared utilities on their own: priority order and consumption in EventManager,
 * lenient typed reads in JsonUtil, and replacing and cancelling tasks by name in TaskScheduler.
 */
package cn.norrovia.test;

import static org.junit.Assert.assertEquals;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.norrovia.utils.JsonUtil;
import cn.norrovia.utils.timer.core.TaskScheduler;
import cn.norrovia.utils.timer.task.TimedTask;
import sdk.common.event.EventManager;

public class FrameworkTest extends ModuleTestBase {

    @Test
    public void eventsGoFromHighPriorityDownUntilConsumed() {
        List<String> order = new ArrayList<>();
        EventManager bus = EventManager.getInstance();
        // Listeners are added out of order as -1, 5 and 0, and dispatch must still call them as 5,
        // 0, -1.
        bus.addListener("e", -1, e -> order.add("low"));
        bus.addListener("e", 5, e -> order.add("high"));
        bus.addListener("e", 0, e -> order.add("mid"));
        bus.dispatch("e", null);
        assertEquals(List.of("high", "mid", "low"), order);
        // Priority 1 lands between high and mid, and consuming the event stops the walk there, so
        // mid and low are skipped.
        bus.addListener("e", 1, e -> {
            order.add("consumer");
            e.consume();
        });
        order.clear();
        bus.dispatch("e", null);
        assertEquals(List.of("high", "consumer"), order);
    }

    @Test
    public void jsonReadsAreLenientAboutTypes() {
        // Every value is read as a type other than the one it holds: a string read as int and as
        // double, 1 read as true, 7 read as "7". An array is not an object, so the default null
        // comes back; "def" comes back for a JSON null and 3 for a null object.
        JsonObject json = JsonObject.readFrom("{\"n\":\"12\",\"d\":\"0.5\",\"b\":1,\"s\":7,\"o\":[],\"x\":null}");
        assertEquals(12, JsonUtil.getInt(json, "n", 0));
        assertEquals(0.5, JsonUtil.getDouble(json, "d", 0), 0);
        assertEquals(true, JsonUtil.getBoolean(json, "b", false));
        assertEquals("7", JsonUtil.getString(json, "s", ""));
        assertEquals(null, JsonUtil.getObject(json, "o", null));
        assertEquals("def", JsonUtil.getString(json, "x", "def"));
        assertEquals(3, JsonUtil.getInt(null, "n", 3));
    }

    @Test
    public void aTaskRunsWhenDueUnlessCancelledOrReplacedByName() {
        List<String> ran = new ArrayList<>();
        TaskScheduler scheduler = TaskScheduler.getInstance();
        long now = System.currentTimeMillis();
        scheduler.schedule(new TimedTask("a", new Date(now + 1000), t -> ran.add("a1")));
        // This task has the same name as the first, so it replaces it and only a2 may run.
        scheduler.schedule(new TimedTask("a", new Date(now + 1000), t -> ran.add("a2")));
        scheduler.schedule(new TimedTask("b", new Date(now + 1000), t -> ran.add("b")));
        scheduler.cancel("b");
        // At 500 ms nothing is due yet. By 1500 ms the one-second tasks are due, and the cancelled
        // b stays silent.
        idleFor(500);
        assertEquals(List.of(), ran);
        idleFor(1000);
        assertEquals(List.of("a2"), ran);
    }
}
