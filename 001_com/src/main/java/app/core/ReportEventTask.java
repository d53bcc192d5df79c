package app.core;

import org.json.JSONObject;

/**
 * Holds one report; run() forwards name, payload and urgent unchanged as a ReportEvent.
 */
public class ReportEventTask implements Runnable {


    public final boolean urgent;
    public final JSONObject payload;
    public final String name;

    public ReportEventTask(String name, JSONObject payload, boolean urgent) {
        this.name = name;
        this.payload = payload;
        this.urgent = urgent;
    }

    @Override
    public void run() {
        // Dispatch happens on whichever thread runs this task.
        TaskDispatcher2 d = TaskDispatcher2.getInstance();
        d.dispatch(new ReportEvent(name, payload, urgent));
    }
}
