/*
 * Keeps, for each event name, a list sorted by descending priority. addListener inserts each
 * listener at its place, and dispatch walks a copy of that list with one new Event, stopping after
 * the listener that consumed it. A single lazily created instance is shared by the whole process.
 */
package sdk.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-process event bus: listeners by event name, called from the highest priority down, in
 * the order they were added within one priority, until one consumes the event.
 */
public class EventManager {
    private static EventManager instance;
    private final Map<String, List<Entry>> listeners = new HashMap<>();

    private static class Entry {
        final int priority;
        final Event.Listener listener;

        Entry(int priority, Event.Listener listener) {
            this.priority = priority;
            this.listener = listener;
        }
    }

    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public synchronized void addListener(String name, int priority, Event.Listener listener) {
        List<Entry> entries = listeners.get(name);
        if (entries == null) {
            entries = new ArrayList<>();
            listeners.put(name, entries);
        }
        // The loop skips every entry of equal or higher priority, so ties keep their add order:
        // adding priority 1 to [5, 0, -1] stops at index 1 and gives [5, 1, 0, -1].
        int index = 0;
        while (index < entries.size() && entries.get(index).priority >= priority) {
            index++;
        }
        entries.add(index, new Entry(priority, listener));
    }

    /**
     * Returns the event, so the caller can see whether it was consumed.
     */
    public Event dispatch(String name, Object data) {
        Event event = new Event(name, data);
        List<Entry> entries;
        synchronized (this) {
            // The snapshot is taken under the lock and the listeners run outside it, so a listener
            // added during a dispatch is not called for that event.
            entries = listeners.containsKey(name) ? new ArrayList<>(listeners.get(name)) : new ArrayList<Entry>();
        }
        for (Entry entry : entries) {
            entry.listener.onEvent(event);
            if (event.isConsumed()) {
                break;
            }
        }
        return event;
    }
}
