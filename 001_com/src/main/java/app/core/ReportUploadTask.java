package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class ReportUploadTask implements Runnable {

    public Context context;
    public String apiKey;
    public String body;
    public String url;
    public final ProgressListener2 callback;
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public ReportUploadTask(String url, String apiKey, String body, ProgressListener2 callback, Context context) {
        this.url = url;
        this.apiKey = apiKey;
        this.body = body;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Every outcome is posted to the main thread: code 0 when the check at the top fails and
     * nothing is sent, code 1 on any Throwable.
     */
    @Override
    public void run() {
        try {
            if (!com.bytedance.apm.common.utility.b.i(context)) {
                MAIN_HANDLER.post(new StateNotifier(this, 0));
                return;
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("X-APIKEY", apiKey);
            // 请求后端接口
            ApmReporter.getNetClient().post(url, body.getBytes(), headers);
            // Posted only after post() returns without throwing.
            MAIN_HANDLER.post(new TaskRunner(this));
        } catch (Throwable e) {
            e.printStackTrace();
            MAIN_HANDLER.post(new StateNotifier(this, 1));
        }
    }


}
