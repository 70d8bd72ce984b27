/*
 * Carries one event through a dispatch; consume() only sets a flag, which the dispatcher checks
 * after each listener.
 */
package sdk.common.event;

/**
 * One dispatched event: its name, its data, and whether a listener consumed it.
 */
public class Event {
    public final String name;
    public final Object data;
    /**
     * Never reset, so an Event serves a single dispatch, and EventManager creates a fresh one for
     * each.
     */
    private boolean consumed;

    public interface Listener {
        void onEvent(Event event);
    }

    public Event(String name, Object data) {
        this.name = name;
        this.data = data;
    }

    /** Stops the event from reaching the listeners of lower priority. */
    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
