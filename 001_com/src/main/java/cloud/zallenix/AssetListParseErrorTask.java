/*
 * Posted to the main handler when reading the response throws; it only calls onFailed on the
 * request's callback.
 */
package cloud.zallenix;

public class AssetListParseErrorTask implements Runnable {
    public final AssetListListener listener;

    public AssetListParseErrorTask(AssetListListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.callback.onFailed();
    }
}
