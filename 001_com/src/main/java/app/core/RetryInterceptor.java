/*
 * OkHttp interceptor that copies the URL's host, path and scheme into the request's EventInfo tag,
 * then proceeds with the call. Failed attempts are retried up to eventInfo.retryLimit attempts in
 * total, with a 300 ms pause between them. A canceled call or an interrupted pause rethrows at
 * once. The final failure writes error details into the EventInfo before rethrowing.
 */
package app.core;

import com.torbedor.net.NetworkClient;

import java.io.IOException;
import java.util.NoSuchElementException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RetryInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The tag must be an EventInfo, since it is cast and used without checks.
        EventInfo eventInfo = (EventInfo) request.tag();
        if (request.url() != null) {
            eventInfo.targetName = request.url().host();
            eventInfo.stackInfo = request.url().encodedPath();
            eventInfo.tagName = request.url().scheme();
        }
        Response response = null;
        boolean retry = true;
        int retryNum = 0;
        // retryLimit counts attempts, not extra retries: with 3, a call that keeps failing is
        // tried three times with two pauses; with 0 or less the loop never runs and null is
        // returned.
        while (retry && retryNum < eventInfo.retryLimit) {
            try {
                response = chain.proceed(request);
                retry = false;
            } catch (IOException e) {
                boolean cancel = false;
                try {
                    cancel = chain.call().isCanceled();
                } catch (Throwable ignore) {
                }
                if (cancel) {
                    throw e;
                } else {
                    if (retryNum == 0) {
                        // 标记首次请求失败
                        eventInfo.flags |= 0x10;
                    }
                    retryNum++;
                    if (retryNum < eventInfo.retryLimit) {
                        try {
                            Thread.sleep(300);
                            NetworkClient.log(eventInfo.requestId, false, "Retry: " + retryNum);
                        } catch (InterruptedException e1) {
                            // Restores the interrupt flag and throws the original IOException
                            // instead of retrying.
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                        retry = true;
                    } else {
                        JSONObject object = new JSONObject();
                        NetworkClient.recordException(e, object);
                        // recordException fills the JSON object; its error_detail and error_name
                        // values go into pageName and pluginId.
                        eventInfo.pageName = object.optString("error_detail");
                        eventInfo.pluginId = object.optString("error_name");
                        throw e;
                    }
                }
            } catch (NoSuchElementException e) {
                // Rethrown as an IOException, the failure type this interceptor otherwise throws;
                // it is not retried.
                throw new IOException(e.getMessage());
            }
        }
        return response;
    }
}
