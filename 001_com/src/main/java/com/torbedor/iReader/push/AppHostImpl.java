/*
 * Implements the AppHost callbacks that the app.core layer calls, passing each one on to the app's
 * own singletons and static helpers (Device, Account, PushManager, CrashHandler, SPHelperTemp,
 * PATH, URL). The class holds no state of its own. The application singleton serves as the
 * Context. Toasts are posted through the application's Handler rather than shown directly.
 */
package com.torbedor.iReader.push;

import android.content.Context;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.thirdplatform.push.PushManager;

import app.core.AppHost;
import app.core.PayMessageHandler;

public class AppHostImpl implements AppHost {
    @Override
    public int getNetType(){
         return Device.getNetType();
    }
    @Override
    public void reportEvent(String string, String string2, int i,
            String string3) {
       // The four arguments go to bindPushAlias unchanged and in the same order.
       PushManager.getInstance().bindPushAlias(string, string2, i, string3);
    }

    @Override
    public void flush() {
        // Device info is re-initialised before the account refresh. The refresh gets the
        // application instance through getContext and null as its second argument.
        Device.initDeviceInfo();
        Account.getInstance().refreshAccount(getContext(), null);
    }

    @Override
    public void reportThread(Thread thread) {
       CrashHandler.getInstance().wrapIgnoreThread(thread);
    }
    
    @Override
    public String getVersionId() {
        return Device.getP3();
    }
   
    @Override
    public Context getContext() {
        return IreaderApplication.getInstance();
    }

    @Override
    public String getChannelId() {
       return Device.getP2();
    }
   
    @Override
    public String getDeviceIdPath() {
        // The file name is appended directly to the backup directory with no separator inserted,
        // so the returned path depends on how getBackupDir ends.
        return PATH.getBackupDir() + ".nocket_device";
    }
   
    @Override
    public String getTokenUrl() {
        return URL.URL_NOCKET_TOKEN;
    }

    @Override
    public boolean getNocketSwitch() {
        // Returns true when the preference has never been stored.
        return  SPHelperTemp.getInstance().getBoolean("nocket_switch", true);
    }

    @Override
    public String getUserName() {
        return  Account.getInstance().getUserName();
    }
    @Override
    public void showToast(final String str) {
      // Posting to the application's Handler runs the toast on that Handler's thread, so callers
      // on any thread can use this. str is final so the Runnable can capture it.
      IreaderApplication.getInstance().getHandler().post(new Runnable() {
        
        @Override
        public void run() {
            PayMessageHandler.showToast(str);
        }
    });
    }
}
