package app.core;

import com.torbedor.iReader.idea.DataChannel;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

/**
 * A DataChannel for a json request that needs only some of its callbacks: onSuccess with the
 * parsed result, onError (by default handed to onFail), and optionally onResult to change the
 * parsed result and onHttpEvent for the raw events.
 */
public abstract class BaseHttpListener<T> implements DataChannel<T> {

    public abstract void onSuccess(ResultHolder<T> result);

    /** The parsed result before it is delivered; delivered unchanged unless overridden. */
    public ResultHolder<T> onResult(ResultHolder<T> result) {
        return result;
    }

    /** A failed request; listeners that only handle failures override this one. */
    public void onFail(int code, String message) {
        LOG.E("BaseHttpListener", "request failed: " + code + " " + message);
    }

    @Override
    public void onHttpEvent(HttpChannel channel, int event, Object data) {
        LOG.D("BaseHttpListener", "http event " + event);
    }

    @Override
    public void onError(int code, String message) {
        onFail(code, message);
    }

    @Override
    public ResultHolder<T> onDataParsed(ResultHolder<T> result) {
        return onResult(result);
    }

    @Override
    public void onDataAdded(ResultHolder<T> result) {
        onSuccess(result);
    }
}
