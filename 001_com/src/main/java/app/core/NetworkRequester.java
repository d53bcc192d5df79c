/*
 * Sends a NetworkRequest in three ways: raw, blocking for a NetworkResponse, or as a Future that
 * is also given a Handler and a Tag.
 */
package app.core;

import android.os.Handler;

import java.util.concurrent.Future;

public interface NetworkRequester {

	public anetwork.channel.aidl.search sendRaw(NetworkRequest networkRequest, Object tag);
	public NetworkResponse sendSync(NetworkRequest networkRequest, Object tag);
	public Future<NetworkResponse> sendAsync(NetworkRequest request,
							Object tag,Handler 	handler,
									  Tag customTag
						);

}
