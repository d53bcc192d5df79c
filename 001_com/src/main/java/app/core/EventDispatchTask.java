/*
 * Runnable that, when run, delivers one named and keyed JSON event to every listener held by the
 * ListenerHub singleton, on whichever thread runs it.
 */
package app.core;

import org.json.JSONObject;

public class EventDispatchTask implements Runnable {
    public final String eventName;
    public final String eventKey;
    public final JSONObject payload;

    /**
     * The context argument is accepted but not stored; only the name, key and body are kept.
     */
    public EventDispatchTask(RequestContext context, String name, String key, JSONObject body) {
        this.eventName = name;
        this.eventKey = key;
        this.payload = body;
    }

    @Override
    public void run() {
        ListenerHub hub = ListenerHub.getInstance();
        String name = this.eventName;
        String key = this.eventKey;
        JSONObject body = this.payload;
        for (EventListener2 listener : hub.listeners) {
            listener.onEvent(name, key, body);
        }
    }
}
