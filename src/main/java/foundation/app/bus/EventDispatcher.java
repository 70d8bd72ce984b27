/*
 * Keeps one process-wide registry that calls listeners by event name, in the order they were
 * added, passing the name and an untyped payload. A single lazily created instance holds the map,
 * and registration and lookup share its lock.
 */
package foundation.app.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Name-addressed calls between parts of the app (a native ad renderer, say).
 */
public class EventDispatcher {
    private static EventDispatcher instance;
    private final Map<String, List<Listener>> listeners = new HashMap<>();

    public interface Listener {
        void onEvent(String name, Object data);
    }

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public synchronized void addEventListener(String name, Listener listener) {
        if (!listeners.containsKey(name)) {
            listeners.put(name, new ArrayList<Listener>());
        }
        listeners.get(name).add(listener);
    }

    /**
     * Returns whether any listener received the event.
     */
    public boolean dispatchEvent(String name, Object data) {
        List<Listener> targets;
        synchronized (this) {
            // The list is copied under the lock and the listeners are called outside it, so a
            // listener may register others without disturbing this loop. Listeners added that way
            // only receive later dispatches.
            targets = listeners.containsKey(name) ? new ArrayList<>(listeners.get(name)) : new ArrayList<Listener>();
        }
        for (Listener listener : targets) {
            listener.onEvent(name, data);
        }
        return !targets.isEmpty();
    }
}
