/*
 * Receives the parts of a network request's result: the response code with its headers, data
 * chunks with their offset and length, and a finish event.
 */
package app.core;

import anet.channel.bytes.ByteArray;

import anetwork.channel.aidl.DefaultFinishEvent;

import java.util.List;
import java.util.Map;

public interface RequestCallback {

    public void onResponseCode(int code, Map<String,List<String>> headers);

    public void onDataReceived(final int offset, final int length, ByteArray data);

    public void onFinished(DefaultFinishEvent event);
}
