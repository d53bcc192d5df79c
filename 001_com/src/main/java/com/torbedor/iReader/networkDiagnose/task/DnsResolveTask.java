/*
 * Resolves the address by hostname in a background CallableDiagnoseTask and reports a
 * ServerAddress holding the last IP, the canonical hostname and the average lookup time. The
 * FinishedListener is notified before the Callback, on the handler's thread, and cancel stops the
 * background task.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.text.TextUtils;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import app.core.ServerAddress;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class DnsResolveTask extends DiagnoseTask<ServerAddress> {

    /**
     * True after a successful lookup and false after a failure or cancel, so isResolving reports
     * the latest outcome.
     */
    private AtomicBoolean               resolving = new AtomicBoolean();
    private CallableDiagnoseTask<ServerAddress> resolveTask;

    private volatile String ip;

    public DnsResolveTask(Callback<ServerAddress> listener, String address) {
        super(listener, address);
    }

    /** The address the last lookup gave (null before it finishes). */
    public String getIp() {
        return ip;
    }

    public boolean isResolving() {
        return resolving.get();
    }

    @Override
    public void start() {
        // Empty or null address: the queue is told first, then failure is reported without
        // starting any background work.
        if (TextUtils.isEmpty(address)) {
            if (finishedListener != null) {
                finishedListener.onFinished();
            }
            listener.onFailure(new DiagnoseException("地址不能为空"));
            return;
        }
        resolveTask = new CallableDiagnoseTask<ServerAddress>() {

            public long        startTime;
            public int         successCount = 0;
            public long        lookupStart, lookupEnd;
            public long        totalTime;
            public InetAddress lastAddress  = null;

            @Override
            public ServerAddress compute() throws Exception {

                startTime = System.currentTimeMillis();

                // InetAddress.getByName throws when the name cannot be resolved, so a failed
                // lookup ends compute; the exception then reaches onTaskFinished as ex.
                for (int i = 0; i < 3; i++) {
                    lookupStart = System.currentTimeMillis();
                    InetAddress address = InetAddress.getByName(DnsResolveTask.this.address);
                    lookupEnd = System.currentTimeMillis();
                    if (address != null) {
                        totalTime += lookupEnd - lookupStart;
                        successCount++;
                        lastAddress = address;
                    }
                }

                ServerAddress serverAddress = new ServerAddress();
                ip = lastAddress.getHostAddress();
                serverAddress.setAddress(lastAddress.getHostAddress());
                serverAddress.setRealHostname(lastAddress.getCanonicalHostName());
                // The average over the successful lookups: lookups of 30, 40 and 50 ms give 120 /
                // 3 = 40.
                serverAddress.setTime(totalTime / successCount);
                return serverAddress;
            }

            @Override
            public void onTaskFinished(ServerAddress result, Exception ex) throws Exception {
                // Overwrites the summed lookup time with the whole elapsed time; only the failure
                // report uses it.
                totalTime = System.currentTimeMillis() - startTime;
                // The queue is told before the Callback, so in a TaskQueue the next task starts
                // before this result is delivered.
                if (DnsResolveTask.this.finishedListener != null) {
                    DnsResolveTask.this.finishedListener.onFinished();
                }
                if (ex != null) {
                    resolving.set(false);
                    listener.onFailure(new DiagnoseException("解析DNS失败", ex, totalTime));
                } else {
                    resolving.set(true);
                    listener.onSuccess(result);
                }
            }
        };
        resolveTask.execute2();
    }

    @Override
    public void cancel() {
        resolving.set(false);
        // Does nothing if start never created the background task or the task is already
        // cancelled; the listener is told once.
        if (resolveTask != null && !resolveTask.isCancelled()) {
            resolveTask.cancel(true);
            if (finishedListener != null) {
                finishedListener.onCancelled();
            }
        }
    }
}
