/*
 * Posted to the main handler on HTTP event 0; it only calls onFailed on the request's callback.
 */
package cloud.zallenix;

public class AssetListNetErrorTask implements Runnable {
    public final AssetListListener listener;

    public AssetListNetErrorTask(AssetListListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.callback.onFailed();
    }
}
