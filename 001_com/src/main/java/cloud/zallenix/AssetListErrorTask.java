/*
 * Posted to the main handler when the response's "code" is not 0; it only calls onFailed on the
 * request's callback.
 */
package cloud.zallenix;

public class AssetListErrorTask implements Runnable {
    public final AssetListListener listener;

    public AssetListErrorTask(AssetListListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.callback.onFailed();
    }
}
