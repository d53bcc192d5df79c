package com.torbedor.nocket.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;

import com.torbedor.nocket.core.SocketThreadManager;
import com.torbedor.nocket.core.NocketClient;
import com.torbedor.nocket.keepalive.KeepAliveService;
import com.torbedor.nocket.keepalive.KeepAliveManager;
import com.torbedor.nocket.receive.NocketReceiver;

import app.core.NocketPushAgent;
import app.core.Logger;
import app.core.NocketContext;

public class NocketService extends Service {
    public static final String DO_COMMAND_EXTRA = "do_command";
    public static final String NOCKET_SWITCH_EXTRA = "nocket_switch";
    public static final String USERNAME_EXTRA = "username";
    public static final int CMD_START = 1;
    public static final int CMD_DISABLE = 2;
    public static final int CMD_STOP = 3;
    public static final int CMD_CHANGE_USER = 4;
    
    public Handler handler;
    public NocketReceiver receiver;
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (handler == null) {
            handler = new Handler();
        }   
        if (receiver == null) {
            receiver = new NocketReceiver();
        }
    }
    
    private void shutdown() {
        NocketClient.getInstance().disconnect();
        SocketThreadManager.getInstance().stopThreads(true);
        KeepAliveManager.getInstance().stop();
        try {
           NocketContext.getInstance().getContext().unregisterReceiver(receiver);
        } catch (Throwable th) {
            
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopService(new Intent(NocketService.this, KeepAliveService.class));
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        stopSelf();
        
        // 延后到下一次消息处理时结束进程
        handler.post(new Runnable() {
            @Override
            public void run() {
                Process.killProcess(Process.myPid());
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("NocketService doCommand startId:" + startId + " intent:" + intent + " requestCode:" + (intent != null ? intent.getIntExtra("do_command", -1) : -1) + " myPid:" + Process.myPid() + " getName:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
        if (intent == null) {
            NocketPushAgent.getInstance().startPush(receiver);
        } else {
            Logger.debug("DO_COMMAND:" + intent.getIntExtra(DO_COMMAND_EXTRA, CMD_START));
            switch (intent.getIntExtra(DO_COMMAND_EXTRA, CMD_START)) {
                case CMD_START :
                default :
                    NocketContext.getInstance().nocketSwitch = intent.getBooleanExtra(NOCKET_SWITCH_EXTRA, NocketContext.getInstance().getNocketSwitch());
                    NocketPushAgent.getInstance().startPush(receiver);
                    break;
                case CMD_DISABLE :
                    SocketThreadManager.getInstance().stopThreads(false);
                    NocketPushAgent.getInstance().startPush(receiver);
                    break;
                case CMD_STOP :
                    shutdown();
                    break;
                case CMD_CHANGE_USER :
                    NocketContext.getInstance().userName = intent.getStringExtra(USERNAME_EXTRA);
                    if (SocketThreadManager.getInstance().getWriteThread() != null) {
                        SocketThreadManager.getInstance().getWriteThread().sendLoginPacket();
                    }
                    break;
            }
        }
        return START_STICKY;
    }
}
