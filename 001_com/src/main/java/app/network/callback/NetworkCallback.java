/*
 * Receives a network request's response code and headers, progress as progress and total counts,
 * and a final finish event.
 */
package app.network.callback;

import anetwork.channel.aidl.DefaultFinishEvent;

import java.util.List;
import java.util.Map;

public interface NetworkCallback {

    public void onFinish(DefaultFinishEvent event);

    public void onResponseCode(int responseCode, Map<String, List<String>> responseHeaders);

    public void onProgress(int progress, int total, anet.channel.a.a extra);
}
