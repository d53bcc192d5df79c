/*
 * Runnable holding an event name and JSON params. Running it wraps them in a ReportEvent2 and
 * hands that to the TaskDispatcher2 singleton.
 */
package app.core;

import org.json.JSONObject;

public class EventPoster implements Runnable {

    public final String eventName;
    public final JSONObject params;

    public EventPoster(String eventName, JSONObject params) {
        this.eventName = eventName;
        this.params = params;
    }

    @Override
    public void run() {
        TaskDispatcher2.getInstance().dispatch(new ReportEvent2(eventName, params));
    }
}
