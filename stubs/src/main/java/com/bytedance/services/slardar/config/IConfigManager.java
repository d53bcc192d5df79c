// Stand-in for the APM configuration service (com.bytedance.services.slardar.config.IConfigManager).
package com.bytedance.services.slardar.config;

import app.core.RefreshListener;

public interface IConfigManager {
    void registerConfigListener(RefreshListener listener);
}
