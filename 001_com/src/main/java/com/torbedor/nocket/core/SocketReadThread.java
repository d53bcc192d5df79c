package com.torbedor.nocket.core;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.core.ApiCallback;
import app.core.ApiRequest;
import app.core.DataReader;
import app.core.PushConnectionListener;
import app.core.Logger;
import app.core.MessageIdHistory;
import app.core.MessageInfo;
import app.core.SafeListener;
import app.core.StatusResult;
import app.core.WsPackets;

/**
 * Reads packets in a loop and hands every callback to the write thread's handler, so listeners
 * never run on this thread.
 */
public class SocketReadThread extends BaseSocketThread {

 private static final String TAG = SocketReadThread.class.getSimpleName();
 private List<PushConnectionListener> listeners = new ArrayList<PushConnectionListener>();
 private Map<Long, ApiRequest> pendingRequests = new ConcurrentHashMap<Long, ApiRequest>();
 private Map<Long, ApiCallback> pendingCallbacks = new ConcurrentHashMap<Long, ApiCallback>();
 private Handler handler = null;
 private NocketClient connection = NocketClient.getInstance();

 public SocketReadThread(String name) {
  super(name);
 }

 /**
  * A response is consumed once: its id is removed from both maps. With a callback the result is
  * posted; otherwise it is set on the request from this thread.
  */
 private void handleResponse(final WsPackets.HttpProxyResponse result) {
  long requestId = result.getReqId();
  final StatusResult statusResult = new StatusResult(result.getStatusCode(), result.getResult());
  final ApiRequest request = pendingRequests.remove(requestId);
  final ApiCallback callback = pendingCallbacks.remove(requestId);
  if (callback != null) {
   handler.post(new Runnable() {
    @Override
    public void run() {
     callback.onResponse(request, statusResult);
    }
   });
   return;
  }
  request.setResponse(statusResult);
 }

 private void dispatchMessage(final WsPackets.Message2 packet) {
  handler.post(new Runnable() {
   @Override
   public void run() {
    MessageInfo message = packet.getMessage();
    // The ack is sent before the duplicate check, so repeated messages are still acknowledged but
    // reach listeners only once.
    connection.sendAck(message);
    if (MessageIdHistory.getInstance().isNew(message)) {
     for (PushConnectionListener listener : listeners) {
      listener.onItemUpdated(message);
     }
    }
   }
  });
 }

 private void dispatchTags(final WsPackets.TagList packet) {
  handler.post(new Runnable() {
   @Override
   public void run() {
    Set<String> tags = packet.getTags();
    for (PushConnectionListener listener : listeners) {
     listener.onTagsChanged(tags);
    }
   }
  });
 }

 /**
  * Never returns normally; only a thrown error ends it. Null packets and types other than 3, 5 and
  * 6 are skipped.
  */
 private void readLoop() {

  while (true) {
   Logger.info(TAG + "onlineWait isConnect:" + connection.isChannelConnected() + " isConnectServer:" + connection.isReady());
   DataReader packet = connection.readPacket();
   if (packet == null) {
    continue;
   }
   if (packet.getType() == 3) {
    dispatchMessage((WsPackets.Message2) packet);
   } else if (packet.getType() == 5) {
    dispatchTags((WsPackets.TagList) packet);
   } else if (packet.getType() == 6) {
    handleResponse((WsPackets.HttpProxyResponse) packet);
   }

  }

 }

 public void addListener(PushConnectionListener listener) {
  SafeListener proxy = new SafeListener(listener);
  listeners.add(proxy);
 }

 @Override
 public void doSocketRun() {
  // Must be set before reading starts, since every dispatch posts to it.
  this.handler = SocketThreadManager.getInstance().getWriteThread().getSocketHandler();
  try {
   readLoop();
  } catch (Throwable t) {
   Logger.logErrorWithMessage(TAG + "doSocketRun NocketException isConnect:" + connection.isChannelConnected(), t);
   // Recovery stops this thread, so it is run from the write thread's handler.
   this.handler.post(new Runnable() {
    @Override
    public void run() {
     SocketThreadManager.getInstance().onReadDataError();
    }
   });

  }

 }

}
