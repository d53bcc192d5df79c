package com.torbedor.nocket.core;

import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.core.NocketContext;
import app.core.DataWriter;
import app.core.PushConnectionListener;
import app.core.Logger;
import app.core.NetworkHelper;
import app.core.ProtocolMessages;
import app.core.SafeListener;

/**
 * Owns the socket handler. Sends, heartbeats and connect attempts all run as its messages, one at
 * a time.
 */
public class SocketWriteThread extends BaseSocketThread {


 private static final String TAG = SocketWriteThread.class.getSimpleName();
 private static final int MAX_RETRY = 3;
 private static final int MSG_CONNECT = 9526;
 private static final int MSG_HEARTBEAT = 9527;
 private List<PushConnectionListener> listeners = new ArrayList<PushConnectionListener>();
 private int connectFailCount = 0;
 private int retryMultiplier = 0;
 private NocketClient connection = NocketClient.getInstance();
 private Random random = new Random();



 public SocketWriteThread(String name) {
  super(name);
 }

 /**
  * Packets are dropped without notice unless the channel is connected and ready. Each successful
  * send pushes the next heartbeat back a full period.
  */
 private void doSend(DataWriter packet) {
  if (NocketClient.getInstance().isChannelConnected() && NocketClient.getInstance().isReady()) {
   try {
    NocketClient.getInstance().sendPacket(packet);
    scheduleHeartbeat();
   } catch (Exception e) {
    e.printStackTrace();
    socketHandler.post(new Runnable() {
     @Override
     public void run() {
      SocketThreadManager.getInstance().onSendDataPkgError();
     }
    });
   }
  }
 }

 private void notifyListeners() {
  socketHandler.post(new Runnable() {
   @Override
   public void run() {
    for (PushConnectionListener listener : listeners) {
     listener.onStart();
    }
   }
  });
 }


 @Override
 public synchronized void shutdown() {
  cancelHeartbeat();
  super.shutdown();
 }

 public void addListener(PushConnectionListener listener) {
  SafeListener proxy = new SafeListener(listener);
  listeners.add(proxy);
  connection.addListener(proxy);
 }

 public void sendPacketAsync(final DataWriter packet) {
  this.socketHandler.post(new Runnable() {
   @Override
   public void run() {
    doSend(packet);
   }
  });
 }

 public void cancelHeartbeat() {
  if (this.socketHandler != null) {
   this.socketHandler.removeMessages(MSG_HEARTBEAT);
  }
 }

 @Override
 public void handleMessage(Message msg) {
  super.handleMessage(msg);
  int msgId = msg.what;
  switch (msgId) {
   case MSG_HEARTBEAT:
    doSend(new ProtocolMessages.HeartbeatMessage());
    break;
   case MSG_CONNECT:
    doSocketRun();
    break;
  }
 }

 /**
  * Replaces any pending attempt, so at most one connect is queued. Listeners get onStart on every
  * scheduling.
  */
 public void scheduleConnect(long delay) {
  notifyListeners();
  this.socketHandler.removeMessages(MSG_CONNECT);
  this.socketHandler.sendEmptyMessageDelayed(MSG_CONNECT, delay);
 }

 public void scheduleHeartbeat() {
  cancelHeartbeat();
  if (this.socketHandler != null && NocketClient.getInstance().isChannelConnected() && NocketClient.getInstance().isReady()) {
   // The period is stored in seconds; the default 180 gives 180000 ms.
   this.socketHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, NocketContext.getInstance().getCachedLong("key_nocket_heart_beat_period", 180l) * 1000l);
  }
 }

 public void sendLoginPacket() {
  if (this.socketHandler != null) {
   this.socketHandler.post(new Runnable() {
    @Override
    public void run() {
     String alias = NocketContext.getInstance().getUserName();
     if (!TextUtils.isEmpty(alias)) {
      //SAVE ALIAS
      doSend(new ProtocolMessages.SaveAliasMessage(alias));
     }

    }
   });

  }
 }

 @Override
 public void doSocketRun() {
  // Skipped entirely while connected on Wi-Fi.
  if (!connection.isChannelConnected() || !NetworkHelper.getInstance().isTypeWifi()) {
      Logger.info(TAG + " auto connect running now >>>>>>>>> ");
   // With no network or no Wi-Fi, a failure is counted without trying to connect.
   if (NocketContext.getInstance().getNetType() == -1 || !NetworkHelper.getInstance().isTypeWifi()) {
    this.connectFailCount++;
   } else {
    try {
     connection.connect(this.socketHandler);
     this.connectFailCount = 0;
     // Success leaves the multiplier at 0, so no retry is scheduled below.
     this.retryMultiplier = this.connectFailCount;
        Logger.info(TAG + " connect success");
     SocketThreadManager.getInstance().startReadThread();
     scheduleHeartbeat();
     sendLoginPacket();
    } catch (Throwable t) {
     t.printStackTrace();
     this.connectFailCount++;
        Logger.info(TAG +" connect is failed");
    }
   }
   // Backoff is the multiplier times a random 20–59 s, capped at 3 times. The first failure waits
   // 20–59 s; the third and later wait 60–177 s, at most 177000 ms, well within int.
   if (this.connectFailCount >= MAX_RETRY) {
    this.retryMultiplier = MAX_RETRY;
   } else {
    this.retryMultiplier = this.connectFailCount;
   }

   if (this.retryMultiplier > 0) {
    scheduleConnect(this.retryMultiplier * (20 + this.random.nextInt(40)) * 1000);
   }
      Logger.info(TAG + " auto connect running end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
  }

 }

}
