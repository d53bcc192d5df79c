/*
 * Base for analytics events: holds a name and numeric id, and subclasses supply the string and
 * JSON forms.
 */
package app.core;

import org.json.JSONObject;

public abstract class AnalyticsEvent {
	public int eventId;
	public String name;

	public AnalyticsEvent(String name) {
		this.name = name;
	}

	public abstract String getEventString();

	public abstract JSONObject toJson();

}
