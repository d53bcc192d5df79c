/*
 * Drives a push-connection service through a process-wide singleton and the shared NocketContext.
 * startPush checks the context's switch first: when the switch is off it only sends a stop
 * command. Otherwise it registers the caller's receiver for connectivity, account and switch
 * broadcasts, sets the state to 1, and starts the network helper, the socket thread and
 * keep-alive, in that order. stopService and restartPush both send NocketService an intent whose
 * do_command extra picks the action, 3 and 2. setCid stores a client id together with the app key
 * and user name.
 */
package app.core;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.torbedor.nocket.core.SocketThreadManager;
import com.torbedor.nocket.keepalive.KeepAliveManager;
import com.torbedor.nocket.receive.NocketReceiver;
import com.torbedor.nocket.service.NocketService;

public class NocketPushAgent {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static NocketPushAgent instance = new NocketPushAgent();

    private NocketPushAgent() {
    }

    public static NocketPushAgent getInstance() {
        return instance;
    }

    public void stopService() {
        try {
            // State 2 is set before the stop intent goes out. Any throwable, including one from
            // startService, is logged and not rethrown.
            NocketContext.getInstance().setNocketState(2);
            Intent intent = new Intent(NocketContext.getInstance().getContext(), NocketService.class);
            intent.putExtra("do_command", 3);
            NocketContext.getInstance().getContext().startService(intent);
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    public void startPush(NocketReceiver nocketReceiver) {
        if (!NocketContext.getInstance().getNocketSwitch()) {
            stopService();
            return;
        }
        // A failed receiver registration is only logged, and the managers below are still started.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("com.torbedor.nocket.action.changeaccount");
            intentFilter.addAction("com.torbedor.nocket.action.changeswitch");
            NocketContext.getInstance().getContext().registerReceiver(nocketReceiver, intentFilter);
        } catch (Throwable e) {
            Logger.logError(e);
        }
        NocketContext.getInstance().setNocketState(1);
        NetworkHelper.getInstance().init();
        SocketThreadManager.getInstance().startThread();
        KeepAliveManager.getInstance().start();
    }

    /**
     * Unlike stopService, this leaves the nocket state unchanged and lets exceptions from
     * startService reach the caller.
     */
    public void restartPush() {
        Intent intent = new Intent(NocketContext.getInstance().getContext(), NocketService.class);
        intent.putExtra("do_command", 2);
        NocketContext.getInstance().getContext().startService(intent);
        Logger.info("NocketPushAgent [[restartPush]] myPid:" + android.os.Process.myPid() + " getName:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
    }

    public void setCid(String cid) {
        String appKey = getAppKey();
        String userName = NocketContext.getInstance().getUserName();
        Logger.info("NocketPushAgent [[setCid]] aid:" + appKey + " userName:" + userName + " cid:" + cid);
        // If any one of cid, app key or user name is empty, nothing is saved, but the log line
        // above still records all three.
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(userName)) {
            return;
        }
        NocketContext.getInstance().saveCid(appKey, cid, 8, userName);
    }

    public String getAppKey() {
        return "YOUR_APP_KEY";
    }
}
