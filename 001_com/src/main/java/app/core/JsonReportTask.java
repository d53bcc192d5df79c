/*
 * Runnable that, when run, wraps its id, JSON data and extras in a RequestEvent and hands it to
 * the shared TaskDispatcher2 instance.
 */
package app.core;

import org.json.JSONObject;

public class JsonReportTask implements Runnable {
	public final String uniqueId;
	public final JSONObject data;
	public final JSONObject extras;
	public JsonReportTask(String uniqueId, JSONObject data, JSONObject extras) {
		this.uniqueId = uniqueId;
		this.data = data;
		this.extras = extras;
	}

	@Override
	public void run() {
		RequestEvent requestEvent = new RequestEvent(uniqueId, 0, data, null, null, extras);
		TaskDispatcher2.getInstance().dispatch(requestEvent);
	}
}
