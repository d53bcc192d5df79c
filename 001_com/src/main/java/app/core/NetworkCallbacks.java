/*
 * Groups the listener interfaces for one network request: status and headers, streamed data, the
 * channel object and the final response. Each also receives caller-supplied userData.
 */
package app.core;

import java.util.List;
import java.util.Map;

public class NetworkCallbacks {
	public interface HeaderCallback extends Tag {
		boolean onHeader(int statusCode, Map<String, List<String>> headers, Object userData);
	}

	public interface DataCallback extends Tag {
		void onData(ResponseTypes.Data data, Object userData);
	}

	public interface ChannelCallback extends Tag {
		void onChannel(anetwork.channel.aidl.c channel, Object userData);
	}

	public interface ResponseCallback extends Tag {
		void onResponse(ResponseTypes.Response response, Object userData);
	}
}
