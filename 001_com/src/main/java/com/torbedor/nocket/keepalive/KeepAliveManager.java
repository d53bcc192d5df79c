package com.torbedor.nocket.keepalive;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.File;

import app.core.Logger;
import app.core.NocketContext;

public class KeepAliveManager {
    private static KeepAliveManager INSTANCE = new KeepAliveManager();
    private static final String TAG = "KeepAliveManager";
    private static int counter = -1;
    private static final int JOB_ID = 1; //设定一个id号

    private KeepAliveManager() {

    }

    private boolean execCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec("sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            return true;
        } catch (Throwable e) {
            Logger.info(TAG + "command err:" + e.getMessage());
        }
        return false;
    }

    /**
     * 按照一定的时间间隔周期唤醒服务
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob() {
        try {
            JobScheduler jobScheduler = (JobScheduler) NocketContext.getInstance().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                    new ComponentName(NocketContext.getInstance().getContext(), KeepAliveService.class));

            builder.setPeriodic(5 * 60 * 1000L);//循环的时间间隔
            builder.setPersisted(true);
            builder.setRequiresDeviceIdle(false);
            jobScheduler.schedule(builder.build());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * 关闭镇守的本地进程
     */
    private void killExistingProcess(final Context context) {
        final String nocketPath = "/data/data/" + context.getPackageName() + "/nocket";
        final File file = new File(nocketPath);
        if (file.exists()) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String killCommand = nocketPath + " " + nocketPath;
                        Logger.info(TAG + "killCommand:" + killCommand);
                        execCommand(killCommand);
                    }
                });
                t.start();
            } catch (Throwable th) {
                Logger.logError(th);
            }
        }
    }

    /**
     * 取消周期任务
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void cancelJob() {
        try {
            JobScheduler jobScheduler = (JobScheduler) NocketContext.getInstance().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(JOB_ID);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    public static KeepAliveManager getInstance() {
        return INSTANCE;
    }

    /**
     * 拷贝lib目录下的libnocket.so并启动本地进程
     */
    private void startProcess(final Context context) {
        ++counter;
        if (counter % 3 != 0) { // 每3次才真正起进程
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG + "initProcess userId:");
                String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir; // 获取libnocket.so的路径
                final String fileAbsolutePath = nativeLibraryDir + "/" + "libnocket.so";
                final String nocketPath = "/data/data/" + context.getPackageName() + "/nocket"; // 生成指定路径（我们自己的包名路径）
                File file = new File(nocketPath);
                if (file.exists()) { // 先关掉这个进程
                    String killCommand = nocketPath + " " + nocketPath;
                    Logger.info(TAG + "killCommand:" + killCommand);
                    execCommand(killCommand);
                }
                Logger.info(TAG + "copyFile");
                // 把libnocket.so拷贝至/data/data/packagename/nocket路径下
                try {
                    String ddCommand = "dd if=" + fileAbsolutePath + " of=" + nocketPath;
                    execCommand(ddCommand);

                    String chmodCommand = "chmod 777 " + nocketPath;
                    execCommand(chmodCommand);

                } catch (Exception e) {
                    Logger.info(TAG + "copyFile err:" + e.getMessage());
                }
                // 在shell里把nocket这个进程运行起来
                String command = nocketPath + " " + context.getPackageName() + " " + android.os.Process.myPid() + " " + "\"" + "\"";
                Logger.info(TAG + "command:" + command);
                execCommand(command);
            }
        });
        t.start();
    }

    public void start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startProcess(NocketContext.getInstance().getContext());
        } else {
            scheduleJob();
        }
    }

    public void stop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            killExistingProcess(NocketContext.getInstance().getContext());
        } else {
            cancelJob();
        }
    }
}
