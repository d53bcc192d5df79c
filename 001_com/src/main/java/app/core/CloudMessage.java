/*
 * Holds a cloud command's id, type, parameter string and JSON. toString always prints send_time as
 * 0.
 */
package app.core;

import org.json.JSONObject;

public class CloudMessage {
	public String commandId;
	public String type;
	public String params;
	public JSONObject json;

	@Override
	public String toString() {
		return "CloudMessage{mParams='" + params + '\'' + ", mType=" + type + ", send_time=" + 0 + ", command_id='" + commandId + '\'' + '}';
	}
}
