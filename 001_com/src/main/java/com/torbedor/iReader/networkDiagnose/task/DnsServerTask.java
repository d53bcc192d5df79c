/*
 * Times a single DnsUtils.getRadomDNSServer call on the calling thread and reports the returned
 * server and the time taken, or a failure when the string is empty.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.text.TextUtils;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import app.core.DnsServerResult;
import app.core.DnsUtils;

public class DnsServerTask extends DiagnoseTask<DnsServerResult> {

    public DnsServerTask(Callback<DnsServerResult> listener) {
        super(listener, null);
    }

    @Override
    public void start() {
        long startTime = System.currentTimeMillis();
        String result = DnsUtils.getRadomDNSServer();
        long endTime = System.currentTimeMillis();

        // The queue is told before the Callback; in a TaskQueue the next task starts before this
        // result is delivered.
        if (finishedListener != null) {
            finishedListener.onFinished();
        }
        // TextUtils.isEmpty treats both null and "" as failure.
        if (TextUtils.isEmpty(result)) {
            if (listener != null) {
                listener.onFailure(new DiagnoseException("获取DNS解析服务器失败", endTime - startTime));
            }
        } else {
            DnsServerResult dnsServer = new DnsServerResult();
            dnsServer.setTime(endTime - startTime);
            dnsServer.setDnsServer(result);
            if (listener != null) {
                listener.onSuccess(dnsServer);
            }
        }
    }

    @Override
    public void cancel() {
        // Nothing is running to stop; cancel only reports to the queue.
        if (finishedListener != null) {
            finishedListener.onCancelled();
        }
    }
}
