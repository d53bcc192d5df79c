package com.torbedor.nocket.core;

import app.core.NocketContext;
import app.core.Logger;
import app.core.NetworkHelper;
import app.core.NocketPushAgent;

/**
 * Process-wide singleton. Building it creates the write thread but does not start it.
 */
public class SocketThreadManager {

 private static final String TAG = "SocketThreadManager";
 private SocketReadThread readThread;
 private SocketWriteThread writeThread;
 private Object readLock;
 private Object writeLock;
 private boolean started;

 public static SocketThreadManager getInstance() {
  return Holder.get();
 }

 /**
  * The locks must exist before initWriteThread, which synchronizes on writeLock.
  */
 private SocketThreadManager() {
  this.readThread = null;
  this.writeThread = null;
  this.writeLock = null;
  this.readLock = null;
  this.started = false;
  this.readLock = new Object();
  this.writeLock = new Object();
  initWriteThread();
 }

 /**
  * 对网络变化进行处理
  */
 private void onNetUnavailable() {
  Logger.info("SocketThreadManager[[onNetUnavailable]]");
  NocketClient.getInstance().close();
  stopReadThread();
 }

 private void onNetAvailable() {
  Logger.info("SocketThreadManageronNetAvailable apn:" + NetworkHelper.getInstance().getCurrApn() + " wifi:" + NetworkHelper.getInstance().isWifiAvailable());
  synchronized (this.writeLock) {
   if (this.writeThread != null) {
    this.writeThread.scheduleConnect(2000);
   }
  }

 }

 /**
  * Ignored until startThread has run. Any network other than Wi-Fi is treated as unavailable.
  */
 public void onConnChanged(boolean connected) {
  Logger.info("SocketThreadManager[[onConnChanged]] connected:" + connected);
  if (!this.started) {
   return;
  }
  if (connected && NetworkHelper.getInstance().isTypeWifi()) {
   onNetAvailable();
  } else {
   onNetUnavailable();
  }
 }

 /**
  * Drop the connection and the reader, then reconnect after 2 s; onReadDataError does the same.
  */
 public void onSendDataPkgError() {
  Logger.info("SocketThreadManager[[onSendDataPkgError]] initial:" + this.started);
  NocketClient.getInstance().close();
  stopReadThread();
  synchronized (this.writeLock) {
   if (this.writeThread != null) {
    this.writeThread.scheduleConnect(2000);
   }
  }

 }

 public void onReadDataError() {
  Logger.info("SocketThreadManager[[onReadDataError]] initial:" + this.started);
  NocketClient.getInstance().close();
  stopReadThread();
  synchronized (this.writeLock) {
   if (this.writeThread != null) {
    this.writeThread.scheduleConnect(2000);
   }
  }

 }


 public SocketWriteThread getWriteThread() {
  return this.writeThread;
 }

 /**
  * The first call starts the write thread. A later call, after stopThreads with the thread still
  * alive, tears down and reconnects after 200 ms instead.
  */
 public synchronized void startThread() {
  Logger.info("SocketThreadManager[[startThread]] myPid:" + android.os.Process.myPid() + " getName:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId() + " initial:" + this.started);
  if (!this.started) {
   Logger.info("SocketThreadManager[[startThread]] mWriteThread.isAlive():" + this.writeThread.isAlive());
   if (!this.writeThread.isAlive()) {
    this.writeThread.start();
    NocketPushAgent.getInstance().setCid(NocketClient.getInstance().getDeviceId());
   } else {
    NocketClient.getInstance().close();
    stopReadThread();
    this.writeThread.scheduleConnect(200L);
   }
  }

  this.started = true;
 }

 private void initWriteThread() {
  synchronized (this.writeLock) {
   if (this.writeThread == null) {
    this.writeThread = new SocketWriteThread("socket_write_thread");
    this.writeThread.addListener(NocketContext.getInstance());
   }
  }

 }

 private void createReadThread() {
  synchronized (this.readLock) {
   if (this.readThread == null) {
    this.readThread = new SocketReadThread("socket_read_thread");
    this.readThread.addListener(NocketContext.getInstance());
   }
  }

 }

 /**
  * stopReadThread must run first: a thread can be started only once, and only a null field makes
  * createReadThread build a new one.
  */
 public void startReadThread() {
  createReadThread();
  this.readThread.start();
 }

 public void stopReadThread() {
  synchronized (this.readLock) {
   if (this.readThread != null) {
    this.readThread.shutdown();
   }
   // Cleared so the next startReadThread gets a fresh thread.
   this.readThread = null;
  }

 }

 /**
  * The write thread is shut down only when isSoft is true. Clearing started makes onConnChanged
  * ignore network events.
  */
 public void stopThreads(boolean isSoft) {
  stopReadThread();
  if (isSoft) {
   this.writeThread.shutdown();
  }
  this.started = false;
 }

 public static class Holder {

  private static SocketThreadManager instance = new SocketThreadManager();

  private Holder() {
  }

  public static SocketThreadManager get() {
   return instance;
  }

 }

}
