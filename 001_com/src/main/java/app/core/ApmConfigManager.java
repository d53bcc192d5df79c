/*
 * Keeps the latest remote configuration in a lazily created singleton and passes each update to
 * registered consumers. start() registers a single refresh listener with the config service
 * obtained from judian.search. Each refresh stores the JSON and its refresh flag, marks the config
 * ready, then calls every consumer. addConsumer can run before or after the first refresh; a
 * consumer added late is called at once with the stored config.
 */
package app.core;

import com.bytedance.services.slardar.config.IConfigManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ApmConfigManager {

    /**
     * getInstance uses double-checked locking, which relies on this field being volatile so other
     * threads see a fully built instance.
     */
    public static volatile ApmConfigManager instance;
    public volatile boolean started = false;
    public JSONObject config;
    public List<ConfigConsumer> consumers;
    public volatile boolean configReady;
    public boolean lastRefreshFlag;

    public static ApmConfigManager getInstance() {
        if (instance == null) {
            synchronized (ApmConfigManager.class) {
                if (instance == null) {
                    instance = new ApmConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronizing on the started flag means repeated calls register the listener only once.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        com.bytedance.news.common.service.manager.judian.search(IConfigManager.class).registerConfigListener(new RefreshListener() {
            @Override
            public void onReady() {

            }

            @Override
            public void onRefresh(JSONObject _config, boolean refreshFlag) {
                if (ApplicationHolder.isDebug()) {
                    ApmLog.log("APM-Config", "config:" + _config);
                }
                config = _config;
                lastRefreshFlag = refreshFlag;
                configReady = true;
                // The list is a CopyOnWriteArrayList, so the loop iterates a snapshot and adds
                // during delivery do not disturb it.
                List<ConfigConsumer> currentConsumers = consumers;
                if (currentConsumers != null) {
                    for (ConfigConsumer consumer : currentConsumers) {
                        // Each consumer's exception is swallowed so one failing consumer does not
                        // stop delivery to the rest.
                        try {
                            consumer.onConfigUpdate(_config, refreshFlag);
                        } catch (Throwable ignore) {

                        }
                    }
                }
            }
        });
    }

    public void addConsumer(ConfigConsumer consumer) {
        synchronized (this) {
            if (consumers == null) {
                consumers = new CopyOnWriteArrayList<>();
            }
        }
        // The contains check keeps a consumer from being registered twice, so later refreshes
        // reach it once.
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
        }
        // 配置已就绪时立即回调当前配置
        if (configReady) {
            consumer.onConfigUpdate(config, lastRefreshFlag);
        }
    }
}
