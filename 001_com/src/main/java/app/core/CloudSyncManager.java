package app.core;

/** Whether a cloud idea sync is running; the idea loaders clear it once the server answer is parsed. */
public class CloudSyncManager {

    private static final CloudSyncManager instance = new CloudSyncManager();

    private volatile boolean syncing;

    public static CloudSyncManager getInstance() {
        return instance;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public void setState(boolean syncing) {
        setSyncing(syncing);
    }
}
