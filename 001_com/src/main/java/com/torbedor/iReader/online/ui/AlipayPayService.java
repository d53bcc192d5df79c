/*
 * Runs a payment through a remote payment service that lives in another app. It binds to that
 * service by intent action, then a background thread waits until the binder arrives, registers a
 * callback, calls Pay with the order string, unregisters, unbinds and posts the result string to
 * the app as message 613, or an empty string if anything throws. A single lazily created instance
 * holds the binder, the paying flag and the lock, all shared by the connection callbacks and the
 * worker thread. A call made while the paying flag is set returns false without starting anything.
 * The callback object lets the remote service open activities in this app during the payment.
 */
package com.torbedor.iReader.online.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

public class AlipayPayService {

    /**
     * Action used by payGphone; pay uses the second action.
     */
    private static final String ALIPAY_GPHONE_SERVICE_ACTION = "com.eg.android.AlipayGphone.IAlixPay";
    private static final String ALIPAY_SERVICE_ACTION      = "com.alipay.android.app.IAlixPay";
    /**
     * Binder proxy, set when the connection arrives and cleared on disconnect and after each
     * finished payment, so the next payment binds again.
     */
    private IAlixPay            service;
    /**
     * Set when a payment starts and cleared once Pay returns or throws.
     */
    private boolean             paying                     = false;
    private ServiceConnection   connection                 = new ServiceConnection() {
                                                               @Override
                                                               public void onServiceConnected(ComponentName className, IBinder service) {
                                                                   // Assigning and notifying under the lock pairs with
                                                                   // the worker's check-then-wait, so a worker already
                                                                   // waiting wakes only after the binder is stored;
                                                                   // notify outside the monitor would throw.
                                                                   synchronized (lock) {
                                                                       AlipayPayService.this.service = IAlixPay.Stub.asInterface(service);
                                                                       lock.notify();
                                                                   }
    
                                                               }
    
                                                               @Override
                                                               public void onServiceDisconnected(ComponentName className) {
                                                                   AlipayPayService.this.service = null;
                                                               }
                                                           };
    /**
     * Handed to the remote service for the duration of Pay so it can call back into this app.
     */
    private IRemoteServiceCallback callback                = new IRemoteServiceCallback.Stub() {
        
                                                               @Override
                                                               public void startActivity(String packageName, String className, int iCallingPid, Bundle bundle) throws RemoteException {
                                                                   Intent intent = new Intent(Intent.ACTION_MAIN, null);
                                                                   if (bundle == null)
                                                                       bundle = new Bundle();
                                                                   try {
                                                                       // Adds the caller pid to the extras; a failure here
                                                                       // is only logged, so the activity still starts.
                                                                       bundle.putInt("CallingPid", iCallingPid);
                                                                       intent.putExtras(bundle);
                                                                   }
                                                                   catch (Exception e) {
                                                                       LOG.e(e);
                                                                   }
                                                                   // Explicit target: the package and class the remote
                                                                   // service asked for.
                                                                   intent.setClassName(packageName, className);
                                                                   APP.startActivity(intent);
                                                               }
    
                                                               // Left empty; the result is taken from the return
                                                               // value of Pay instead.
                                                               @Override
                                                               public void payEnd(boolean bWait, String result) throws RemoteException {
    
                                                               }
    
                                                               @Override
                                                               public void r03(String arg0, String arg1, Map arg2) throws RemoteException {
                                                               }
    
                                                               @Override
                                                               public int getVersion() throws RemoteException {
                                                                   return 0;
                                                               }
    
                                                               @Override
                                                               public boolean isHideLoadingScreen() throws RemoteException {
                                                                   return false;
                                                               }
                                                           };

    /**
     * Monitor shared by onServiceConnected and the worker thread.
     */
    private Object              lock                       = new Object();

    private static AlipayPayService                 instance;

    private AlipayPayService() {
    };

    /**
     * Returns true once the worker thread is started and false if a payment is already running;
     * the outcome arrives later as message 613.
     */
    private boolean payWithIntent(final String orderInfo, Intent intent) {
        LOG.E("LOG", "OrderInfo:" + orderInfo);
        if (paying) {
            return false;
        }
        paying = true;
        // the service lives in the Alipay app: the package is the action's prefix
        intent.setPackage(intent.getAction().substring(0, intent.getAction().lastIndexOf('.')));
        // Binds only when no binder is held; otherwise the existing binder is reused.
        if (null == service) {
            APP.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The null check and the wait share the lock, so a connection that arrives
                    // between them cannot notify unseen.
                    synchronized (lock) {
                        if (null == service) {
                            lock.wait();
                        }
                    }
                    // Registered before Pay so the remote side can start activities while the
                    // payment is running.
                    service.registerCallback(callback);
                    // 传递参数
                    String ret = service.Pay(orderInfo);
                    paying = false;
                    service.unregisterCallback(callback);
                    // Unbinding and clearing the binder makes the next payment go through a fresh
                    // bind.
                    APP.unbindService(connection);
                    service = null;
                    APP.sendMessage(613, ret);
                } catch (Exception e) {
                    // Any exception in waiting, registering, paying or tearing down clears the
                    // flag and reports an empty result under the same message code.
                    paying = false;
                    LOG.e(e);
                    APP.sendMessage(613, "");
                }
            }
        }).start();
        return true;
    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public final static AlipayPayService getInstance() {

        if (instance == null) {
            instance = new AlipayPayService();
        }
        return instance;
    }

    public boolean payGphone(String orderInfo) {
        return payWithIntent(orderInfo, new Intent(ALIPAY_GPHONE_SERVICE_ACTION));
    }

    public boolean pay(String orderInfo) {
        return payWithIntent(orderInfo, new Intent(ALIPAY_SERVICE_ACTION));
    }
}
