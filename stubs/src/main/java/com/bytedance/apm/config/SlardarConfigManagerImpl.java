// Stand-in for the APM switch configuration (com.bytedance.apm.config.SlardarConfigManagerImpl): no configuration server here, so listeners are told it is ready and every switch stays off.
package com.bytedance.apm.config;

import com.bytedance.services.slardar.config.IConfigManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.RefreshListener;

public class SlardarConfigManagerImpl implements IConfigManager {
    private final List<RefreshListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerConfigListener(RefreshListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            listener.onReady();
        }
    }

    public boolean getMetricTypeSwitch(String type) {
        return false;
    }

    public boolean getServiceSwitch(String key) {
        return false;
    }
}
